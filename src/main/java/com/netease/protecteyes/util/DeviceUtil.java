/*
 * Answers device questions from platform APIs: screen size in pixels, a maker check on build model
 * and manufacturer, and whether external storage is mounted.
 */
package com.netease.protecteyes.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DeviceUtil {
    
    /**
     * Width comes first, read from the default display's metrics, e.g. "1080x1920".
     */
    public static String getScreenResolution(Context context) {
        DisplayMetrics dm = new DisplayMetrics();        
        ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getMetrics(dm);
        return String.valueOf(dm.widthPixels) + "x" + String.valueOf(dm.heightPixels);
    }
    
    /**
     * A model starting with "Mi" (case-sensitive) is enough; only otherwise is the manufacturer
     * compared with a fixed name, ignoring case.
     */
    public static boolean isXiaomi() {
        String model = android.os.Build.MODEL;
        boolean ret = false;
        if (!TextUtils.isEmpty(model)) {
            ret = model.startsWith("Mi");
        }
        if (!ret) {
            String brand = android.os.Build.MANUFACTURER;
            if (brand != null) {
                ret = "Xiaomi".equalsIgnoreCase(brand);
            }
        }
        return ret;
    }

    public static boolean isStorageReadable() {
        return isStorageUsable(false);
    }

    /**
     * With hasExternal false, storage that is mounted or mounted read-only counts as usable; with
     * hasExternal true, a mounted state is further checked by isDebugStorage.
     */
    public static boolean isStorageUsable(boolean hasExternal) {
        String state = Environment.getExternalStorageState();
        boolean ret = Environment.MEDIA_MOUNTED.equals(state);
        if (ret) {
            if (hasExternal) {
                ret = isDebugStorage();
            }
        } else if (!hasExternal) {
            ret = Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
        }

        return ret;
    }

    private static boolean isDebugStorage() {
        return false;
    }

}
