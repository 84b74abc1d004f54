/*
 * Saves SharedPreferences edits with apply when the platform has it and with commit otherwise.
 * apply is looked up by reflection once, when the class loads, and cached in APPLY_METHOD.
 */
package com.netease.protecteyes.prefs;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class EditorCompat {
    private static final Method APPLY_METHOD = findApplyMethod();

    private static Method findApplyMethod() {
        Method method = null;
        try {
            method = SharedPreferences.Editor.class.getMethod("apply");
        } catch (NoSuchMethodException e) {
        }
        return method;
    }

    /**
     * Returns true as soon as apply is invoked, since apply writes asynchronously and reports no
     * outcome. If invoking it throws, the edit falls through to commit and commit's result is
     * returned.
     */
    public static boolean applyEditor(SharedPreferences.Editor editor) {
        if (APPLY_METHOD != null) {
            try {
                APPLY_METHOD.invoke(editor);
                return true;
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return editor.commit();
    }
}
