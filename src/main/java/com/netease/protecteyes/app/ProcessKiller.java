/*
 * Asks the system ActivityManager to kill another package's background processes. The method is
 * picked by reflection: killBackgroundProcesses on API level 8 (Froyo) and later, restartPackage
 * before that.
 */
package com.netease.protecteyes.app;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.netease.protecteyes.util.SystemInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ProcessKiller {
    /**
     * Returns true only when the reflective call completes. An empty or null name, a method that
     * cannot be found or accessed, or an exception thrown inside the call all yield false; errors
     * are printed rather than rethrown.
     */
    public static boolean killBackgroundApp(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        Method method = null;
        try {
            if (SystemInfo.getSdkVersion() >= Build.VERSION_CODES.FROYO) {
                method = manager.getClass().getMethod("killBackgroundProcesses", new Class[]{String.class});
            } else {
                method = manager.getClass().getMethod("restartPackage", new Class[]{String.class});
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        // method stays null when the lookup above failed, which skips straight to returning false.
        if (method != null) {
            try {
                method.invoke(manager, new Object[]{packageName});
                return true;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
