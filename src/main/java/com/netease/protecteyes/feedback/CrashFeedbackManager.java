/*
 * Turns a crash throwable into a form-encoded HTTP POST to a feedback service and sends it off the
 * caller's thread. submit starts a FeedbackThread, which calls back into buildFeedbackPost on that
 * thread. There it builds headers and form fields from the stack trace, app label, channel id,
 * device model, screen resolution, OS release and brand. The lazily created singleton keeps no
 * request state between calls.
 */
package com.netease.protecteyes.feedback;

import android.os.Build;

import com.netease.protecteyes.R;
import com.netease.protecteyes.util.AppContextHolder;
import com.netease.protecteyes.util.Util;
import com.netease.protecteyes.util.DeviceUtil;
import com.netease.protecteyes.util.SystemInfo;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class CrashFeedbackManager {
    private static final String HOST_URL = "http://service.example";
    private static final String FEEDBACK_PATH = "/ft/commentInner.fb";

    private static final String TAG = "CrashFeedBackManager";

    /**
     * 访问反馈网站时带上的header，值为设备型号
     */
    private static final String USER_AGENT_HEADER = "X-User-Agent";

    /**
     * Fixed ids sent unchanged as the feedbackId and productId form fields.
     */
    private static final int FEEDBACK_ID = 82007015;
    private static final int PRODUCT_ID = 82007005;

    private static CrashFeedbackManager instance;


    private CrashFeedbackManager() {
    }

    public static CrashFeedbackManager getInstance() {
        if (instance == null) {
            instance = new CrashFeedbackManager();
        }
        return instance;
    }

    /**
     * Returns null when the form cannot be encoded in gb2312; FeedbackThread then sends nothing.
     */
    final HttpPost buildFeedbackPost(Throwable exception) {
        String packageLabel = Util.getPackageLabel(AppContextHolder.getContext());

        // For an app label Foo this becomes android Foo Crash_R1, which later prefixes the title.
        packageLabel = "android " + packageLabel + " Crash_R1";

        String detail = "";
        // With a null throwable the detail stays empty, so the content holds only the user line
        // and the channel id.
        if (exception != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            exception.printStackTrace(pw);

            detail = sw.toString();
            detail = detail + "\r\n"
                    + "ManuID: " + Util.getChannelId(AppContextHolder.getContext());
        }

        HttpPost post = new HttpPost(HOST_URL + FEEDBACK_PATH);
        post.addHeader("Content-Type", "application/x-www-form-urlencoded");
        post.addHeader(USER_AGENT_HEADER, android.os.Build.MODEL);

        String resolution = DeviceUtil.getScreenResolution(AppContextHolder.getContext());
        String system = "android" + "/" + Build.VERSION.RELEASE;
        String brand = Util.getBrand(AppContextHolder.getContext());
        // For resolution R, release 4.4 and brand B this yields R;android/4.4;EASYEYE/B.
        String resolutionParam = resolution + ";" + system + ";" + "EASYEYE" + "/"
                + brand;

        List<NameValuePair> formParams = new ArrayList<NameValuePair>();
        formParams.add(new BasicNameValuePair("feedbackId", String.valueOf(FEEDBACK_ID)));
        formParams.add(new BasicNameValuePair("productId", String.valueOf(PRODUCT_ID)));
        formParams.add(new BasicNameValuePair("resolution", resolutionParam));
        String userName = "anonymous";
        formParams.add(new BasicNameValuePair("userName", userName));
        String title;
        if (packageLabel != null) {
            // The title takes the form label(deviceInfo), for example android Foo Crash_R1(D).
            title = packageLabel + "("
                    + SystemInfo.getDeviceInfo(AppContextHolder.getContext()) + ")";

            formParams.add(new BasicNameValuePair("title", title));
        }

        formParams.add(new BasicNameValuePair("content", detail + " "
                + AppContextHolder.getContext().getString(R.string.feedback_from_user, userName)
                + "\r\nManuID: " + Util.getChannelId(AppContextHolder.getContext())));
        try {
            // Field values are percent-encoded as gb2312 bytes, not UTF-8.
            post.setEntity(new UrlEncodedFormEntity(formParams, "gb2312"));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            post = null;
        }
        return post;
    }

    /**
     * Returns at once while the network work runs on the new thread, so a caller about to exit has
     * to wait itself, as CrashHandler does.
     */
    public void submit(Throwable exception) {
        new FeedbackThread(this, exception).start();
    }

}
