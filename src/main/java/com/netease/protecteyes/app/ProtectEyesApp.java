/*
 * Application subclass that publishes itself as a static singleton in onCreate, installs the crash
 * handler, refreshes network state and starts statistics. Whenever the system reports memory
 * pressure, it stops the statistics service and its upload worker.
 */
package com.netease.protecteyes.app;

import android.annotation.TargetApi;
import android.app.Application;
import android.os.Build;

import com.netease.protecteyes.util.NetworkUtil;
import com.netease.stat.StatisticService;
import com.netease.stat.upload.StatUploadTask;

public class ProtectEyesApp extends Application {
    private static ProtectEyesApp instance;

    /**
     * Throws NullPointerException if called before onCreate has stored the instance.
     */
    public static ProtectEyesApp getInstance() {
        if (instance == null) {
            throw new NullPointerException("app not create should be terminated!");
        }
        return instance;
    }

    /**
     * Plain flag changed only by callers through setStarted; nothing in this class sets it.
     */
    public boolean started = false;

    public void setStarted(boolean started) {
        this.started = started;
    }

    /**
     * @return true if Application is started.
     */
    public boolean isStarted() {
        return started;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Installed before NetworkUtil runs, so crashes during initialization are also
        // reported.
        if (FeatureFlags.ENABLED) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        }
        NetworkUtil.updateNetworkState(this);
        StatHelper.initStats(this.getApplicationContext());
    }


    @Override
    public void onLowMemory() {
        StatisticService.stop();
        StatUploadTask.stopWorker();
        super.onLowMemory();
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        StatisticService.stop();
        StatUploadTask.stopWorker();
    }
}
