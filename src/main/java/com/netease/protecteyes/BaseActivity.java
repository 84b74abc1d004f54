/*
 * Base activity that ties the DATracker analytics session to the activity lifecycle: onCreate
 * enables the tracker with the app key, version and channel, onResume resumes it and onPause
 * closes it. Version and channel are looked up through Util and cached in static fields shared by
 * every subclass.
 */
package com.netease.protecteyes;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.netease.mobidroid.DATracker;
import com.netease.protecteyes.util.Util;

public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DATracker.enableTracker(this, getAppKey(), getAppVersion(this), getChannel(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        DATracker.getInstance().resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        DATracker.getInstance().close();
    }

    private static String appVersion = null;

    protected static String getAppVersion(Context context) {
        if (appVersion == null) {
            appVersion = Util.getAppVersionName(context);
        }
        // A null or empty version name from Util becomes "1.0.0", so the tracker never receives an
        // empty version.
        if(TextUtils.isEmpty(appVersion)) {
            appVersion = "1.0.0";
        }
        return appVersion;
    }

    private static String channel = null;

    protected static String getChannel(Context context) {
        if (channel == null) {
            channel = Util.getChannelId(context);
        }
        // A null or empty channel becomes "", so callers never get null back.
        if(TextUtils.isEmpty(channel)) {
            channel = "";
        }
        return channel;
    }

    private static final String APP_KEY = "YOUR_DATRACKER_APP_KEY";

    protected static String getAppKey() {
        return APP_KEY;
    }
}
