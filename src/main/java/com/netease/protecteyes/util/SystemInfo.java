/*
 * Static helpers that read build fields; getDeviceInfo joins them with semicolons.
 */
package com.netease.protecteyes.util;

import android.content.Context;
import android.os.Build;

public class SystemInfo {

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Model, Android release and app version, e.g. "Pixel 8;15;1.0.0".
     */
    public static String getDeviceInfo(Context context) {
        // The version name comes through Util's cache, which is read again only while it is empty.
        return Build.MODEL + ";" + Build.VERSION.RELEASE + ";" + Util.getAppVersionName(context);
    }
}
