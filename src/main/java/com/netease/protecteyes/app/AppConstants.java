/*
 * Holds shared string constants: intent action names built from the package name, a system
 * property key, two page addresses, and a hash of the package name.
 */
package com.netease.protecteyes.app;

public class AppConstants {
    public static final String PACKAGE_NAME = "com.netease.protecteyes";
    /**
     * Each action expands to android.com.netease.protecteyes.action.<suffix>, so ACTION_START
     * becomes android.com.netease.protecteyes.action.start.
     */
    public static final String ACTION_START = "android." + PACKAGE_NAME + ".action.start";
    public static final String ACTION_CLOSE = "android." + PACKAGE_NAME + ".action.close";
    public static final String ACTION_SEND_START = "android." + PACKAGE_NAME + ".action.send.start";
    public static final String ACTION_SEND_CLOSE = "android." + PACKAGE_NAME + ".action.send.close";
    public static final String MIUI_VERSION_PROPERTY = "ro.miui.ui.version.name";
    public static final String MIUI_GUIDE_URL = "http://app.example/special/easyeye_miui.html";
    public static final String TIPS_URL = "http://app.example/special/easyeye_tips.html";

    /**
     * Computed once at class load with String.hashCode, so it is the same value on every run for
     * the same name.
     */
    public static final int PACKAGE_HASH = PACKAGE_NAME.hashCode();
}
