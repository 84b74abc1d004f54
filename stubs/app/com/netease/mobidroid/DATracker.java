package com.netease.mobidroid;

import android.content.Context;

/**
 * Stand-in for the maker's analytics SDK, which is not available here. It keeps the tracker and
 * session state that the app drives and sends nothing anywhere.
 */
public class DATracker {
    private static DATracker instance;

    private boolean sessionOpen;

    /** The first call creates the tracker; later calls keep it. */
    public static synchronized DATracker enableTracker(Context context, String appKey, String version, String channel) {
        if (instance == null) {
            instance = new DATracker();
        }
        return instance;
    }

    public static synchronized DATracker getInstance() {
        return instance;
    }

    public synchronized void resume() {
        sessionOpen = true;
    }

    public synchronized void close() {
        sessionOpen = false;
    }

    public synchronized boolean isSessionOpen() {
        return sessionOpen;
    }
}
