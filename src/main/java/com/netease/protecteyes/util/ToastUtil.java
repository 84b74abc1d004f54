/*
 * Shows one toast at a time. Every showToast overload fills in the string and default placement,
 * then reaches the six-argument String version. That version cancels the current toast and builds
 * a fresh one on the application instance. The defaults are short duration, bottom-centre gravity,
 * no horizontal offset and a vertical offset from R.dimen.toast_bottom_margin.
 */
package com.netease.protecteyes.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.netease.protecteyes.R;
import com.netease.protecteyes.app.ProtectEyesApp;

public class ToastUtil {

	private static Toast shortToast;
	private static Toast longToast;
	public ToastUtil() {
		
	}
	
	/**
	 * Cancels and forgets whichever toast fields are set, so the next show builds a new toast.
	 */
	public static void cancelToasts() {
		if (shortToast != null) {
			shortToast.cancel();
			shortToast = null;
		}
		if (longToast != null) {
			longToast.cancel();
			longToast = null;
		}
	}
	
	public static void showToast(Context context, int strId) {
        showToast(context, strId, Toast.LENGTH_SHORT);
    }
	
	public static void showToast(Context context, int strId, int duration) {
        showToast(context, strId, duration, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }
	
	public static void showToast(Context context, int strId, int duration,
            int gravity) {
        String errMsg = context.getString(strId);
        showToast(context, errMsg, duration, gravity);
    }
	
	public static void showToast(Context context, int strId, int duration,
            int gravity, int xOffset, int yOffset) {
        String errMsg = context.getString(strId);
        showToast(context, errMsg, duration, gravity, xOffset, yOffset);
    }
	
	public static void showToast(Context context, String str) {
        showToast(context, str, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, String str, int duration) {
        showToast(context, str, duration, Gravity.BOTTOM
                | Gravity.CENTER_HORIZONTAL);
    }

    /**
     * The vertical offset is the dimension resource converted to whole pixels.
     */
    public static void showToast(Context context, String str, int duration,
            int gravity) {
        showToast(
                context,
                str,
                duration,
                gravity,
                0,
                context.getResources().getDimensionPixelSize(
                        R.dimen.toast_bottom_margin));
    }

    /**
     * The toast is built on the application instance rather than on the caller's context. Any
     * previous toast is cancelled first, so the new message replaces it instead of waiting behind
     * it.
     */
    public static void showToast(Context context, String str, int duration,
            int gravity, int xOffset, int yOffset) {
    	if (shortToast == null) {
    		shortToast = Toast.makeText(ProtectEyesApp.getInstance(), "", duration);
    	} else {
    		shortToast.cancel();
    		shortToast = Toast.makeText(ProtectEyesApp.getInstance(), "", duration);
    	}
        shortToast.setText(str);
        shortToast.setDuration(duration);
        shortToast.setGravity(gravity, xOffset, yOffset);
        shortToast.show();
    }
    
    /**
     * Cancelling and then showing the same toast shows it again from the start; null is ignored.
     */
    public static void refreshToast(Toast toast) {
    	if (toast != null) {
    		toast.cancel();
    		toast.show();
    	}
    }
    
    public static void cancelToast(Toast toast) {
    	if (toast != null) {
    		toast.cancel();
    	}
    }
}
