package com.netease.mobidroid;

import android.content.Context;

/**
 * Stand-in for the maker's analytics SDK, which is not available here. It keeps the tracker and
 * session state that the app drives and sends nothing anywhere.
 */
public class DATracker {
    private static DATracker instance;

    private final Context context;
    private final String appKey;
    private final String version;
    private final String channel;
    private boolean sessionOpen;
    private int sessionCount;

    private DATracker(Context context, String appKey, String version, String channel) {
        this.context = context.getApplicationContext();
        this.appKey = appKey;
        this.version = version;
        this.channel = channel;
    }

    /** The first call creates the tracker; later calls keep it. */
    public static synchronized DATracker enableTracker(Context context, String appKey, String version, String channel) {
        if (instance == null) {
            instance = new DATracker(context, appKey, version, channel);
        }
        return instance;
    }

    public static synchronized DATracker getInstance() {
        return instance;
    }

    /** Opens a session; a session that is already open stays the same one. */
    public synchronized void resume() {
        if (!sessionOpen) {
            sessionOpen = true;
            sessionCount++;
        }
    }

    public synchronized void close() {
        sessionOpen = false;
    }

    public synchronized boolean isSessionOpen() {
        return sessionOpen;
    }

    public synchronized int getSessionCount() {
        return sessionCount;
    }
}
