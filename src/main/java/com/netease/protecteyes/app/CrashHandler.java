/*
 * Process-wide handler for uncaught exceptions. It logs the stack trace and hands the throwable to
 * CrashFeedbackManager, which uploads it on a separate thread. It then waits briefly, flushes the
 * log and kills its own process, unless the exception message matches one specific string.
 */
package com.netease.protecteyes.app;

import android.content.Context;

import com.netease.log.Logger;
import com.netease.protecteyes.feedback.CrashFeedbackManager;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    static final String TAG = "ThreadUncaughtExceptionHandler";

    Context context = null;

    public CrashHandler(Context context) {
        super();
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        exception.printStackTrace();

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        exception.printStackTrace(pw);
        Logger.debug(TAG, sw.toString());
        String message = null;
        if (exception != null) {
            message = exception.getMessage();
        }

        try {
            CrashFeedbackManager.getInstance().submit(exception);
            // Gives the upload thread started by submit about 300 ms to run before the process is
            // killed below; a failure to submit is printed and does not stop the kill.
            Thread.sleep(300);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // When the message equals exactly that string the process is left alive and the handler
        // simply returns.
        if (message == null
                || !"android.app.ANRAppManager.dumpMessageHistory".equals(message)) {
            Logger.flush();
            // To Kill myself
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

}
