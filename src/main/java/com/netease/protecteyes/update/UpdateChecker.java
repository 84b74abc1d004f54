/*
 * Checks a remote server for a newer app build and opens package downloads. checkUpdate builds a
 * query URL of device and version parameters, sends a GET through a shared, lazily built
 * HttpClient with automatic redirects off, and passes the answer to handleUpdateResponse, which
 * follows 302 replies itself, parses the XML into an UpdateDesc, stores the latest version in
 * preferences and either opens the update screen or posts a notification carrying buildBundle's
 * Bundle. openPackageStream fetches a package, resuming with a Range header, and computeMd5 with
 * stripLeadingZeros give digests in one comparable form. The static client is dropped after each
 * successful request and rebuilt on the next.
 */
package com.netease.protecteyes.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.netease.storage.FilePaths;
import com.netease.info.ProxyInfo;
import com.netease.info.ProxyProvider;
import com.netease.log.Logger;
import com.netease.protecteyes.PRISActivityUpdate;
import com.netease.protecteyes.R;
import com.netease.protecteyes.app.ProtectEyesApp;
import com.netease.protecteyes.prefs.PreferenceHelper;
import com.netease.protecteyes.util.NetworkUtil;
import com.netease.protecteyes.util.Util;
import com.netease.protecteyes.util.DeviceUtil;
import com.netease.protecteyes.util.SystemInfo;
import com.netease.protecteyes.util.ToastUtil;
import com.netease.xml.XmlParseException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.SocketException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public class UpdateChecker {

    static final String LOG_TAG = "Helper";

    /**
     * Selector for executeRequestWithRedirect: METHOD_POST runs the HttpPost argument and
     * METHOD_GET the HttpGet argument; any other value sends nothing and yields a null response.
     */
    private static final int METHOD_POST = 0;
    private static final int METHOD_GET = 1;

    private static final String UPDATE_PATH_FORMAT = "%s/au/m/update.xml";
    private static final String UPDATE_URL = "http://update.example/au/m/update.xml";

    private static final String CLIENT_VERSION = "1.0.1";
    private static final String PLATFORM = "Android";
    private static final String ANDROID_LATER_VERSION = "2.2Later";

    private static final String ACCEPT_ANY = "*";
    private static final String ACCEPT_ANY_TYPE = "*";

    /**
     * Built by initHttpClient on demand and set back to null by executeRequestWithRedirect after
     * every request that returns normally, so each such request gets a fresh client and a fresh
     * proxy lookup.
     */
    private static HttpClient httpClient = null;
    public static final int ERROR_CODE_1000 = 1000;
    public static final int ERROR_CODE_1004 = 1004;
    /**
     * ERROR_SOCKET through ERROR_IO are the codes executeRequestWithRedirect stores in
     * lastErrorCode, one per kind of failed request, before rethrowing.
     */
    public static final int ERROR_SOCKET = 1005;
    public static final int ERROR_UNKNOWN_HOST = 1006;
    public static final int ERROR_PROTOCOL = 1007;
    public static final int ERROR_IO = 1008;
    public static final int ERROR_CODE_1009 = 1009;
    public static final int ERROR_CODE_1010 = 1010;
    public static final int ERROR_CODE_1011 = 1011;
    public static final int ERROR_CODE_1012 = 1012;
    public static final int ERROR_CODE_1013 = 1013;
    public static final int ERROR_CODE_1014 = 1014;
    public static final int ERROR_CODE_1011_ALIAS = ERROR_CODE_1011;
    public static final int ERROR_CODE_1015 = 1015;
    public static final int ERROR_CODE_1016 = 1016;
    public static final int ERROR_CODE_1017 = 1017;
    public static final int ERROR_CODE_1018 = 1018;
    public static final int ERROR_CODE_1019 = 1019;
    public static final int ERROR_CODE_1020 = 1020;
    public static final String PRODUCT_NAME = "easyeye";
    public static final int BUFFER_SIZE = 1024;

    /**
     * KEY_VERSION through KEY_OTHERS are the Bundle keys under which buildBundle stores the fields
     * of a parsed UpdateDesc.
     */
    public static final String KEY_VERSION = "version";
    public static final String KEY_EXPV = "expv";
    public static final String KEY_NAME = "name";
    public static final String KEY_LOCATION = "location";
    public static final String KEY_SIZE = "size";
    public static final String KEY_MD5 = "md5";
    public static final String KEY_FUNCTION = "function";
    public static final String KEY_BUGFIX = "bugfix";
    public static final String KEY_OTHERS = "others";
    public static final String KEY_DOWNLOAD = "download";
    public static final String PRODUCT_ID = "PRIS-HD";

    public static final int MODE_FULL = 0;
    public static final int MODE_INCREMENTAL = 1;
    public static final String STAT_URL = "HTTP://stats.example/stat";
    /**
     * Appended by openPackageStream to its StringBuilder argument when a resumed download is
     * answered without a Content-Range header.
     */
    public static final int RESUME_UNSUPPORTED_CODE = 222;
    public static final int FLAG_NONE = 0;
    public static final String EXTERNAL_DIR = FilePaths.getExternalDir();

    public static final String VERSION_NAME = "1.0.0";
    public static final String SDK_LABEL = ANDROID_LATER_VERSION;

    public static String cachedRelease = null;
    public static String cachedModel = null;
    public static String cachedImei = null;
    public static String cachedDeviceId = null;
    public static String cachedLine1Number = null;
    /**
     * Cache filled by getPlatformName on first use.
     */
    public static String platformName = null;
    /**
     * Cache for getSdkVersion; -1 means not parsed yet or the last parse failed.
     */
    public static int sdkVersion = -1;
    @SuppressWarnings("unused")
    private static int lastErrorCode = 0;

    /**
     * Parses Build.VERSION.SDK whenever the cached value is below 3, which covers the initial -1
     * and a failed parse; a first call on a device reporting "8" stores and returns 8, and later
     * calls return 8 without parsing. A non-numeric value leaves -1, so the parse is tried again
     * on the next call.
     */
    public static int getSdkVersion() {
        if (sdkVersion < 3) {
            try {
                sdkVersion = Integer.parseInt(Build.VERSION.SDK);
            } catch (NumberFormatException nfEx) {
                sdkVersion = -1;
                Logger.error(LOG_TAG, "getSDKVersionNumber,NumberFormatException in parsing Build.VERSION.SDK");
            }
        }
        return sdkVersion;
    }

    public static void showNotification(Context context, int iconId, long when, String text, int description,
            Bundle bundle) {
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Auto-cancel removes the notification once the user taps it.
        Notification notification = new Notification(iconId, null, when);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notification.tickerText = context.getResources().getString(description);
        Intent intent = new Intent();
        intent.setClass(context, PRISActivityUpdate.class);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        // FLAG_UPDATE_CURRENT keeps one PendingIntent for request code 0 and replaces its extras
        // with this bundle, so a tap delivers the most recent update description.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Set the info for the views that show in the notification panel.
        notification.setLatestEventInfo(context, context.getText(R.string.app_name), context.getText(description),
                pendingIntent);
        // The fixed id 101 makes each new update notification replace the previous one instead of
        // stacking.
        manager.notify(101, notification);
    }

    public static void checkUpdate(Context context, boolean showDialog) {
        if (context != null) {
            String url = buildUpdateUrl(context, null, 0);
            HttpGet get = new HttpGet(url);
            get.addHeader("User-Agent", PRODUCT_NAME + "/" + CLIENT_VERSION + " (" + PLATFORM + "/"
                    + (SystemInfo.getSdkVersion() >= 8 ? ANDROID_LATER_VERSION : "1.6Later") + ":"
                    + ACCEPT_ANY + "/" + ACCEPT_ANY_TYPE + ")");
            // SocketException and UnknownHostException are subclasses of IOException, so their
            // clauses must stay ahead of the IOException one; only these two give the user a
            // toast, and only when showDialog is set.
            try {
                // Redirects are off here because handleUpdateResponse follows 302 replies itself
                // and parses whatever the new location returns.
                HttpResponse response = executeRequestWithoutRedirect(METHOD_GET, null, get, context);
                handleUpdateResponse(response, context, showDialog);
            } catch (SocketException e) {
                if (showDialog) {
                    ToastUtil.showToast(context, R.string.check_fail1, Toast.LENGTH_SHORT);
                }
            } catch (UnknownHostException e) {
                if (showDialog) {
                    ToastUtil.showToast(context, R.string.check_fail2, Toast.LENGTH_SHORT);
                }
            } catch (IOException e) {
                Logger.error(LOG_TAG, "IOException in checkUpdate! Exception: " + e.toString());
            } catch (XmlParseException e) {
                // A malformed update document ends the check with log output only, even when
                // showDialog is set.
                e.printStackTrace();
                // Exception when parse xml from server.
                Logger.error(LOG_TAG, "XMLParseException:" + e.toString());
            }
        }
    }

    /**
     * Returns a buffered stream over the package starting at byte startPos, or null for an empty
     * URL, a negative startPos, a status outside 200 to 399, a missing entity stream or a resume
     * the server ignored; an IOException from the request is logged and rethrown. The returned
     * stream is left open for the caller. resumeUnsupported must be non-null whenever startPos is
     * above zero, since it can be written to in that case.
     */
    public static BufferedInputStream openPackageStream(String originalUrl, long startPos, Context context,
            StringBuilder resumeUnsupported) throws IOException {
        BufferedInputStream newPackageContent = null;

        if (!TextUtils.isEmpty(originalUrl) && startPos >= 0) {
            HttpGet downloadGet = new HttpGet(originalUrl);

            // For startPos 5000 the header is "bytes=5000-", asking for everything from byte 5000
            // to the end; startPos 0 sends no Range and the whole file is requested.
            if (startPos > 0) {
                downloadGet.addHeader("RANGE", "bytes=" + startPos + "-");
                Logger.info(LOG_TAG, "be about to resume-broken-download, old file size == " + startPos);
            }

            HttpResponse response = null;
            try {
                // executeRequest follows redirects, so a download location answering with a
                // redirect is resolved before the status check below.
                response = executeRequest(METHOD_GET, null, downloadGet, context);
            } catch (IOException e) {
                Logger.error(LOG_TAG,
                        "getPackageContent: IOException thrown when calling getHttpResponse method");
                throw e;
            }

            if (response != null) {
                int responseCode = response.getStatusLine().getStatusCode();
                if (responseCode >= HttpStatus.SC_OK && responseCode < HttpStatus.SC_BAD_REQUEST) {
                    Logger.info(LOG_TAG, "http get succeeded. New package found at " + originalUrl);
                    // A fresh download is accepted as is; a resumed one only if the reply carries
                    // Content-Range, showing the server sent a partial body instead of the whole
                    // file from byte 0.
                    if (startPos == 0 || (startPos > 0 && response.getFirstHeader("Content-Range") != null)) {
                        InputStream inputStream = getResponseStream(response);
                        if (inputStream == null) {
                            Logger.error(LOG_TAG, "getPackageContent: failed to get inputstream from httpresponse");
                        } else {
                            newPackageContent = new BufferedInputStream(inputStream);
                            if (startPos > 0) {
                                Logger.info(LOG_TAG, "Succeed to get data input stream when resume-broken-download");
                            }
                        }
                    } else {
                        if (startPos > 0 && response.getFirstHeader("Content-Range") == null) {
                            // Here startPos is above zero and Content-Range is absent, so 222 is
                            // appended to tell the caller the bytes already stored cannot be
                            // continued by this reply.
                            resumeUnsupported.append(RESUME_UNSUPPORTED_CODE);
                        }
                        Logger.warn(LOG_TAG,
                                "server doesn't support resume-broken-download when calling getNewPackageContent()");
                    }
                } else {
                    Logger.error(LOG_TAG, "failed to get package at: " + originalUrl + ", server returned "
                            + responseCode);
                }
            }

        }
        return newPackageContent;
    }

    /**
     * executeRequestWithRedirect with redirect-following on; used for package downloads.
     */
    private static HttpResponse executeRequest(int method, HttpPost postRequest, HttpGet getRequest,
            Context context) throws IOException {
        return executeRequestWithRedirect(method, postRequest, getRequest, context, true);
    }

    /**
     * executeRequestWithRedirect with redirect-following off; used for update checks, whose 302
     * replies the caller handles.
     */
    private static HttpResponse executeRequestWithoutRedirect(int method, HttpPost postRequest,
            HttpGet getRequest, Context context) throws IOException {
        return executeRequestWithRedirect(method, postRequest, getRequest, context, false);
    }

    /**
     * Runs the request that method selects on the shared client and returns its response, or null
     * when the matching request argument is null or method is neither METHOD_POST nor METHOD_GET.
     * The redirect flag lives in the shared client's parameters, so it is written before every
     * request rather than once at build time.
     */
    private static HttpResponse executeRequestWithRedirect(int method, HttpPost postRequest, HttpGet getRequest,
            Context context, boolean redirect) throws IOException {
        initHttpClient();
        HttpResponse response = null;
        HttpClientParams.setRedirecting(httpClient.getParams(), redirect);

        try {
            switch (method) {
            case METHOD_POST:
                if (postRequest != null) {
                    response = httpClient.execute(postRequest);
                } else {
                    // This early return skips the client reset at the end, so the current client
                    // is reused by the next call; the same holds when an exception is rethrown
                    // below.
                    return response;
                }
                break;

            case METHOD_GET:
                if (getRequest != null) {
                    response = httpClient.execute(getRequest);
                } else {
                    return response;
                }
                break;
            }
        } catch (SocketException e) {
            // Each failure is logged, recorded in lastErrorCode and rethrown unchanged; socket and
            // unknown-host failures also log when no network is connected at all.
            Logger.error(LOG_TAG, "SocketException in getHttpResponse!");
            if (context != null && !isNetworkAvailable(context)) {
                Logger.error(LOG_TAG, "Network is not Available now!");
            }
            lastErrorCode = ERROR_SOCKET;
            throw e;
        } catch (UnknownHostException e) {
            Logger.error(LOG_TAG, "UnknownHostException in getHttpResponse!");
            if (context != null && !isNetworkAvailable(context)) {
                Logger.error(LOG_TAG, "Network is not Available now!");
            }
            lastErrorCode = ERROR_UNKNOWN_HOST;
            throw e;
        } catch (ClientProtocolException e) {
            Logger.error(LOG_TAG, "ClientProtocolException in getHttpResponse!");
            lastErrorCode = ERROR_PROTOCOL;
            throw e;
        } catch (IOException e) {
            Logger.error(LOG_TAG, "IOException in getHttpResponse! Exception: " + e.toString());

            lastErrorCode = ERROR_IO;
            throw e;
        }

        // The client is rebuilt before the next request.
        httpClient = null;

        return response;
    }

    /**
     * Acts on the status of an update-check reply: 200 parses the description, 302 follows the
     * Location header and recurses, the non-standard 604 means no newer version, and any other
     * status is dropped without feedback. Each 302 issues another request without automatic
     * redirects and handles its answer the same way, so a redirect chain is walked until a non-302
     * reply or a failed request.
     */
    private static void handleUpdateResponse(HttpResponse response, Context context, boolean showDialog)
            throws XmlParseException {
        if (response != null && context != null) {
            int responseCode = response.getStatusLine().getStatusCode();
            switch (responseCode) {
            case HttpStatus.SC_OK:
                if (response != null) {
                    InputStream inputStream = getResponseStream(response);
                    if (inputStream != null) {
                        UpdateDesc updateDesc = new UpdateDesc();
                        updateDesc.parse(inputStream);
                        // Version and expv are stored before the validity check, so preferences
                        // hold the server's latest answer even when no update is offered.
                        PreferenceHelper.setLatestVersion(context, updateDesc.getVersion(), ""
                                + updateDesc.getExpv());
                        if (updateDesc.isValid()) {
                            Bundle bundle = buildBundle(updateDesc);
                            if (showDialog) {
                                Intent intent = new Intent();
                                intent.setClass(context, PRISActivityUpdate.class);
                                intent.putExtras(bundle);
                                // NEW_TASK is needed because context may be a non-Activity
                                // context, and starting an activity from one without this flag
                                // throws.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            } else {
                                showNotification(context, R.drawable.promotion,
                                        System.currentTimeMillis(), "update.UpdateConfirm",
                                        R.string.new_version_found, bundle);
                            }
                        } else if (showDialog) {
                            ToastUtil.showToast(context, R.string.no_newer_version, Toast.LENGTH_SHORT);
                        }
                    }
                }
                break;

            case HttpStatus.SC_MOVED_TEMPORARILY:
                // Only the first Location header is used; a 302 without one ends handling with no
                // feedback.
                Header[] headers = response.getHeaders("location");
                if (headers.length != 0) {
                    String url = headers[0].getValue();
                    HttpGet get = new HttpGet(url);
                    HttpResponse newResp = null;
                    try {
                        newResp = executeRequestWithoutRedirect(METHOD_GET, null, get, context);
                    } catch (IOException e) {
                        // A failed redirect request ends handling silently; the break leaves the
                        // switch, so no toast appears even with showDialog.
                        e.printStackTrace();
                        break;
                    }
                    handleUpdateResponse(newResp, context, showDialog);
                }

                break;

            // Non-standard status code answered by the update server
            case 604:
                if (showDialog) {
                    ToastUtil.showToast(context, R.string.no_newer_version, Toast.LENGTH_SHORT);
                }
                break;

            default:
                break;
            }
        }

    }

    /**
     * Returns true as soon as any network the ConnectivityManager lists is CONNECTED; false when
     * the manager is unavailable, the list is null or empty, or nothing is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean isNetworkAvailable = false;

        // get network state
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            Logger.warn(LOG_TAG, "couldn't get connectivity manager");
        } else {
            NetworkInfo[] allNetworkInfo = connectivity.getAllNetworkInfo();
            if (allNetworkInfo != null) {
                for (int i = 0; i < allNetworkInfo.length; ++i) {
                    if (allNetworkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        isNetworkAvailable = true;
                        Logger.debug(LOG_TAG, "network is available");
                        break;
                    }
                }
            }
        }
        if (!isNetworkAvailable) {
            Logger.debug(LOG_TAG, "network is not available");
        }
        return isNetworkAvailable;
    }

    /**
     * Returns the entity's content stream, or null for a null response or when opening the content
     * throws IllegalStateException or IOException; a returned stream is left open.
     */
    private static InputStream getResponseStream(HttpResponse response) {
        InputStream inputStream = null;
        if (response != null) {
            try {
                inputStream = response.getEntity().getContent();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                Logger.error("Response IllegalStateException", e.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
                Logger.error("Response IOException", e.getMessage());
            }
        }
        return inputStream;
    }

    /**
     * Walks an update-check reply like handleUpdateResponse, following 302 replies recursively,
     * but only returns the parsed download location, with no preference, toast or notification
     * side effects; null for any other status, a failed redirect or a missing stream.
     */
    private static String parseUpdateLocation(HttpResponse response, Context context) throws XmlParseException {
        String location = null;

        if (response != null && context != null) {
            int status = response.getStatusLine().getStatusCode();
            switch (status) {
            case HttpStatus.SC_OK:
                if (response != null) {
                    InputStream inputStream = getResponseStream(response);
                    if (inputStream != null) {
                        UpdateDesc updateDesc = new UpdateDesc();
                        updateDesc.parse(inputStream);
                        location = updateDesc.getLocation();
                    }
                }
                break;

            case HttpStatus.SC_MOVED_TEMPORARILY:
                Header[] headers = response.getHeaders("location");
                if (headers.length != 0) {
                    String url = headers[0].getValue();
                    HttpGet get = new HttpGet(url);
                    HttpResponse newResp = null;
                    try {
                        newResp = executeRequestWithoutRedirect(METHOD_GET, null, get, context);
                    } catch (IOException e) {
                        e.printStackTrace();
                        break;
                    }
                    location = parseUpdateLocation(newResp, context);
                }
                break;

            default:
                break;
            }
        }

        return location;
    }

    /**
     * Drops leading '0' characters so an advertised digest matches the form computeMd5 produces,
     * which has no leading zeros for a non-zero digest; "00a1f3" becomes "a1f3". Returns null for
     * null or empty input and for a string of only zeros, since indexOfFirstNonZero then gives -1.
     */
    public static String stripLeadingZeros(String md5) {
        String result = null;
        if (!TextUtils.isEmpty(md5)) {
            int index = indexOfFirstNonZero(md5);
            if (index >= 0 && index <= md5.length()) {
                result = md5.substring(index);
            }
        }
        return result;
    }

    /**
     * Index of the first character that is not '0', or -1 for null, empty or all-zero input.
     */
    private static int indexOfFirstNonZero(String md5) {
        if (!TextUtils.isEmpty(md5)) {
            for (int i = 0; i < md5.length(); i++) {
                if (md5.charAt(i) != '0') {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Copies an UpdateDesc into a Bundle for the update screen or the notification, with the MD5
     * stripped of leading zeros; returns null for null info.
     */
    public static Bundle buildBundle(UpdateDesc info) {
        Bundle bundle = null;
        if (info != null) {
            bundle = new Bundle();
            bundle.putString(KEY_VERSION, info.getVersion());
            bundle.putInt(KEY_EXPV, info.getExpv());
            bundle.putString(KEY_LOCATION, info.getLocation());
            bundle.putString(KEY_SIZE, info.getSize());
            bundle.putString(KEY_MD5, stripLeadingZeros(info.getMd5()));
            bundle.putStringArrayList(KEY_FUNCTION, info.getFunctions());
            bundle.putStringArrayList(KEY_BUGFIX, info.getBugfixes());
            bundle.putStringArrayList(KEY_OTHERS, info.getOthers());

            // Name defaults to the file name of the download location, without extension
            String name = info.getName();
            String location = info.getLocation();
            // A location ending "/dl/app-1.2.apk" gives the name "app-1.2", since only the last
            // dot is cut; with no '/' after the first character the description's own name is
            // kept, and a file part such as ".apk", whose dot is at position 0, is kept whole.
            int index = location.lastIndexOf("/");
            if (index > 0) {
                name = location.substring(index + 1);
                index = name.lastIndexOf(".");
                if (index > 0) {
                    name = name.substring(0, index);
                }
            }

            bundle.putString(KEY_NAME, name);
        }
        return bundle;
    }

    /**
     * Returns the telephony device id, "" for a null context, or null when no TelephonyManager is
     * available.
     */
    private static String getPhoneImei(Context context) {
        String imei = null;
        if (context == null) {
            Logger.warn(LOG_TAG, "invalid input when calling getPhoneImei()");
            imei = "";
        } else {
            TelephonyManager tmngr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tmngr != null) {
                imei = tmngr.getDeviceId();
            }
        }
        return imei;
    }

    /**
     * URL-encodes Build.MODEL as UTF-8 and turns the '+' that URLEncoder emits for spaces into
     * %20, so "Model X 2" becomes "Model%20X%202"; a literal '+' in the model is already %2B and
     * stays. An empty model or an encoding failure yields "".
     */
    private static String getEncodedModel() {
        String encodedModel = null;
        String model = Build.MODEL;
        if (!TextUtils.isEmpty(model)) {
            try {
                encodedModel = URLEncoder.encode(model, "UTF-8");
                encodedModel = encodedModel.replaceAll("\\+", "%20");
            } catch (UnsupportedEncodingException e) {
                encodedModel = "";
                Logger.error(LOG_TAG, "Failed to encode to scheme UTF-8: " + model);
            } catch (PatternSyntaxException e) {
                Logger.error(LOG_TAG, "Failed to replace all '+' with %20: " + encodedModel);
                encodedModel = "";
            }
        } else {
            encodedModel = "";
        }
        return encodedModel;
    }

    public static String getOsRelease() {
        return new String(Build.VERSION.RELEASE);
    }

    /**
     * Fills platformName from getPlatform on the first call and returns the cached value
     * afterwards.
     */
    public static String getPlatformName() {
        if (platformName == null) {
            platformName = getPlatform();
        }
        return platformName;
    }

    /**
     * Returns the installed versionName cut at its first space, so "2.1 beta" becomes "2.1"; a
     * space at position 0 is not cut. Returns "" for a null context or when the PackageManager
     * cannot find this package.
     */
    private static String getClientVersion(Context context) {
        String clientVersion = null;
        if (context == null) {
            Logger.warn(LOG_TAG, "invalid input when calling getClientVersion()");
            clientVersion = "";
        } else {
            try {
                clientVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                clientVersion = "";
                Logger.warn(LOG_TAG, "failed to get the rpmms version");
            }
            if (!TextUtils.isEmpty(clientVersion)) {
                int index = clientVersion.indexOf(" ");
                if (index > 0) {
                    clientVersion = clientVersion.substring(0, index);
                }
            }
        }
        return clientVersion;
    }

    /**
     * Returns the line-1 phone number from TelephonyManager, "" for a null context, or null when
     * no TelephonyManager is available.
     */
    private static String getPhoneNumber(Context context) {
        String phoneNumber = null;
        if (context == null) {
            phoneNumber = "";
            Logger.warn(LOG_TAG, "invalid input when calling getPhoneImei()");
        } else {
            TelephonyManager tmngr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tmngr != null) {
                phoneNumber = tmngr.getLine1Number();
            }
        }
        return phoneNumber;
    }

    /**
     * Builds the shared client only when none exists: 20-second connect and read timeouts, an 8 KB
     * socket buffer, no Expect: 100-continue handshake, a ThreadSafeClientConnManager, and http on
     * port 80 as the only registered scheme. The proxy is read at build time, so a changed proxy
     * takes effect once the client has been dropped and rebuilt.
     */
    private static void initHttpClient() {
        if (httpClient == null) {
            BasicHttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
            HttpConnectionParams.setSoTimeout(httpParams, 20000);
            HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
            HttpProtocolParams.setUseExpectContinue(httpParams, false);

            // Register the plain HTTP scheme.
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

            ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);

            httpClient = new DefaultHttpClient(manager, httpParams);

            // Use the best-match cookie policy
            httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BEST_MATCH);

            // Route through the configured proxy, if any
            ProxyInfo proxy = ProxyProvider.forContext(ProtectEyesApp.getInstance())
                    .getProxy();
            // A proxy with an empty host counts as no proxy, and requests go direct.
            if (proxy != null && !Util.isEmpty(proxy.host)) {
                HttpHost proxyHost = new HttpHost(proxy.host, proxy.port);
                httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxyHost);
            }

        }
    }

    public static String getPlatform() {
        return PLATFORM;
    }

    /**
     * Assembles the update-check URL from query parameters encoded as UTF-8 and joined with '&',
     * such as "_product=easyeye&_pf=android&_sdk=8&...". A null pluginId, as checkUpdate passes,
     * leaves out the plugin parameters.
     */
    private static String buildUpdateUrl(Context context, String pluginId, int pluginVersion) {

        List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("_product", PRODUCT_NAME));
        params.add(new BasicNameValuePair("_pf", "android"));
        params.add(new BasicNameValuePair("_sdk", String.valueOf(SystemInfo
                .getSdkVersion())));
        // Any exception here, such as a missing package entry or null meta-data, is swallowed;
        // parameters added before the failing line stay and later ones in the block are skipped,
        // so _pv or _expv can be missing from the query.
        try {
            params.add(new BasicNameValuePair("_did", NetworkUtil.getDeviceIdentifier(context)));
            params.add(new BasicNameValuePair("_uid", ""));
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            params.add(new BasicNameValuePair("_pv", pi.versionName));

            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // Bundle.getInt returns 0 when the "app_update_ver" key is absent, so a missing entry
            // sends _expv=0.
            int expv = appInfo.metaData.getInt("app_update_ver");
            params.add(new BasicNameValuePair("_expv", String.valueOf(expv)));
        } catch (Exception e) {

        }
        if (pluginId != null) {
            params.add(new BasicNameValuePair("_plug", pluginId));
            params.add(new BasicNameValuePair("_plugver", String
                    .valueOf(pluginVersion)));
        }
        params.add(new BasicNameValuePair("_mid", Util.buildEncryptedId(context)));
        params.add(new BasicNameValuePair("_model", Build.MODEL));
        params.add(new BasicNameValuePair("_res", DeviceUtil.getScreenResolution(context)));

        String getPara = URLEncodedUtils.format(params, "utf-8");
        String detailUrl = UPDATE_URL;
        // The query follows a '?' unless the base URL already contains one, in which case it is
        // joined with '&'.
        int index = detailUrl.indexOf('?');
        if (index < 0) {
            detailUrl = detailUrl + "?" + getPara;
        } else {
            detailUrl = detailUrl + "&" + getPara;
        }

        return detailUrl;
    }

    /**
     * Reads source to its end in 1024-byte chunks and returns the MD5 as lowercase hex; BigInteger
     * with signum 1 treats the digest as positive and drops leading zeros, so a digest whose first
     * byte is 0x0a gives a string starting with "a". Returns null for a null source or on any read
     * or digest failure; source is not closed here.
     */
    public static String computeMd5(InputStream source) {
        String result = null;
        if (source != null) {
            byte[] buffer = new byte[BUFFER_SIZE];
            MessageDigest d = null;
            int retrieved = 0;
            try {
                d = MessageDigest.getInstance("MD5");
                while ((retrieved = source.read(buffer, 0, BUFFER_SIZE)) != -1) {
                    d.update(buffer, 0, retrieved);
                }
                byte[] digestBytes = d.digest();
                BigInteger bi = new BigInteger(1, digestBytes);
                result = bi.toString(16);
            } catch (Exception e) {
                result = null;
                Logger.error(LOG_TAG, "get md5 failed.");
                e.printStackTrace();
            }
        }

        return result;
    }

}
