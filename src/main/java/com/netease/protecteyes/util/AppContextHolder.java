/*
 * Hands out the ProtectEyesApp application instance as a Context for code that has no Context of
 * its own.
 */
package com.netease.protecteyes.util;

import android.content.Context;

import com.netease.protecteyes.app.ProtectEyesApp;

public class AppContextHolder {
	
	public static Context getContext() {
		return ProtectEyesApp.getInstance();
	}
}
