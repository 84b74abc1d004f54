/*
 * Reads and writes the app's settings in the default SharedPreferences, storing every value as a
 * string, numbers and booleans included. Setters go through saveString, which writes via
 * EditorCompat. Getters go through readString, which returns an empty string for a missing key.
 * Each getter treats empty as unset and falls back to its default or to null.
 */
package com.netease.protecteyes.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class PreferenceHelper {
    private static final String PROGRESS_KEY = "progress";
    /** 启动时打开的开关，默认开启。 */
    private static final String BOOT_AUTO_KEY = "boot_auto";
    /** 启动时是否展示MIUI提示界面 */
    private static final String NEED_SHOW_MIUI_PROMPT_KEY = "need_show_miui_prompt";

    /** 最新版本信息写入配置 */
    private static final String LATEST_VERSION_KEY = "latest_version";
    /** 最后一次发送心跳的时间，使用long数据类型表示 */
    private static final String HEARTBEAT_LAST_TIME_KEY = "heartbeat_last_time";
    /**
     * stat库sessionId保存在这里
     */
    private static final String STATISTIC_URL_KEY = "statistic_url";
    /** 当前设备的MAC地址保存在这里 */
    private static final String MAC_ADDRESS_KEY = "mac_address";


    /** 进度条的默认值 */
    private static final int DEFAULT_PROGRESS = 40;
    /** 默认打开开机自启动开关 */
    private static final boolean DEFAULT_BOOT_AUTO = true;
    /** 默认展示MIUI提示界面 */
    private static final boolean DEFAULT_NEED_SHOW_MIUI_PROMPT = true;

    /**
     * Unset returns 40. A stored value that is not an integer makes Integer.parseInt throw
     * NumberFormatException, which is not caught here.
     */
    public static int getProgress(Context context) {
        String value = readString(context, PROGRESS_KEY);
        int result = DEFAULT_PROGRESS;
        if (!TextUtils.isEmpty(value)) {
            result = Integer.parseInt(value);
        }
        return result;
    }

    /**
     * The int is stored as its decimal text, so 55 is saved as 55.
     */
    public static void setProgress(Context context, int brightness) {
        saveString(context, PROGRESS_KEY, String.valueOf(brightness));
    }

    public static void setHeartbeatLastTime(Context context, long lastTime) {
        saveString(context, HEARTBEAT_LAST_TIME_KEY, String.valueOf(lastTime));
    }

    public static void setStatisticUrl(Context context, String sessionId) {
        saveString(context, STATISTIC_URL_KEY, sessionId);
    }

    /**
     * For versionCode 12 and versionName 1.2.0 the stored text is 12#1.2.0, which getLatestVersion
     * splits back apart.
     */
    public static void setLatestVersion(Context context, String versionCode,
                                        String versionName) {
        // 使用#来隔开versionCode和versionName
        saveString(context, LATEST_VERSION_KEY, versionCode + "#" + versionName);
    }

    public static void setBootAuto(Context context, boolean boolValue) {
        saveString(context, BOOT_AUTO_KEY, String.valueOf(boolValue));
    }

    public static void setMacAddress(Context context, String address) {
        saveString(context, MAC_ADDRESS_KEY, address);
    }

    private static void saveString(Context context, final String key, final String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Each setter opens its own editor, so two setters called in a row make two separate
        // writes.
        EditorCompat.applyEditor(editor.putString(key, value));
    }

    public static void setNeedShowMiuiPrompt(Context context, boolean boolValue) {
        saveString(context, NEED_SHOW_MIUI_PROMPT_KEY, String.valueOf(boolValue));
    }

    /**
     * Unset returns true; Boolean.parseBoolean reads any text other than true, in any letter case,
     * as false.
     */
    public static boolean isBootAuto(Context context) {
        String value = readString(context, BOOT_AUTO_KEY);
        boolean result = DEFAULT_BOOT_AUTO;
        if (!TextUtils.isEmpty(value)) {
            result = Boolean.parseBoolean(value);
        }
        return result;
    }

    private static String readString(Context context, String key) {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);
        return settings.getString(key, "");
    }

    /**
     * Same parsing as isBootAuto: unset means show, and any stored text other than true means do
     * not show.
     */
    public static boolean isNeedShowMiuiPrompt(Context context) {
        String value = readString(context, NEED_SHOW_MIUI_PROMPT_KEY);
        boolean result = DEFAULT_NEED_SHOW_MIUI_PROMPT;
        if (!TextUtils.isEmpty(value)) {
            result = Boolean.parseBoolean(value);
        }
        return result;
    }

    /**
     * @return String[0] : versionCode  String[1] : versionName  读取最新的版本信息
     */
    public static String[] getLatestVersion(Context context) {
        // 通过#来获取最新版本的信息
        String value = readString(context, LATEST_VERSION_KEY);
        // 12#1.2.0 gives [12, 1.2.0]. A versionName containing # gives more than two elements, and
        // 12# gives only [12] because split drops trailing empty strings.
        return TextUtils.isEmpty(value) ? null : value.split("#");
    }

    /**
     * Unset or unparsable text gives 0; unlike getProgress, the parse failure is printed and
     * swallowed.
     */
    public static long getHeartbeatLastTime(Context context) {
        String value = readString(context, HEARTBEAT_LAST_TIME_KEY);
        long result = 0;
        if (!TextUtils.isEmpty(value)) {
            try {
                result = Long.parseLong(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 没有url的时候返回{@code null}
     */
    public static String getStatisticUrl(Context context) {
        String value = readString(context, STATISTIC_URL_KEY);
        // An empty stored id is reported as null, the same as a missing one, which is what
        // StatStorage hands to the statistics library.
        return TextUtils.isEmpty(value) ? null : value;
    }

    /**
     * 获取当前mac地址
     *
     * @return 可能为空
     */
    public static String getMacAddress(Context context) {
        String value = readString(context, MAC_ADDRESS_KEY);
        // As with the session id, an empty stored address comes back as null.
        return TextUtils.isEmpty(value) ? null : value;
    }
}
