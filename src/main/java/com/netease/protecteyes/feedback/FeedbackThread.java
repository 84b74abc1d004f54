/*
 * Background thread that builds the crash POST through its owning CrashFeedbackManager and
 * executes it with a fresh DefaultHttpClient. It logs whether the response status was 200, then
 * releases the client's connections. Any exception, network failures included, is printed and the
 * thread ends.
 */
package com.netease.protecteyes.feedback;

import com.netease.log.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

class FeedbackThread extends Thread {

    final CrashFeedbackManager owner;
    Throwable throwable;

    public FeedbackThread(CrashFeedbackManager owner, Throwable throwable) {
        super();
        this.owner = owner;
        this.throwable = throwable;
    }

    @Override
    public void run() {
        try {
            // Building the request here keeps the device and stack-trace lookups off the thread
            // that called submit.
            HttpPost post = this.owner.buildFeedbackPost(throwable);
            if (post != null) {
                HttpClient client = new DefaultHttpClient();

                HttpResponse response = client.execute(post);
                if (response.getStatusLine().getStatusCode() == 200) {
                    Logger.debug("CrashFeedBackManager", "crash feed back success");
                } else {
                    Logger.debug("CrashFeedBackManager", "crash feed back fail");
                }
                client.getConnectionManager().shutdown();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
