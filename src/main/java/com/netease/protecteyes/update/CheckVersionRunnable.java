package com.netease.protecteyes.update;

import android.os.Handler;
import android.os.Looper;

class CheckVersionRunnable implements Runnable {
	final CheckVersionService service;
	final boolean whetherShow;
	private static final long TOAST_LINGER_MILLIS = 4000;

	CheckVersionRunnable(CheckVersionService service, boolean whetherShow) {
		super();
		this.service = service;
		this.whetherShow = whetherShow;
	}

	@Override
	public void run() {
		try {

			// Lets code on this worker thread use a Looper. loop() blocks the thread, so stopSelf
			// has to come before it. The loop ends once a toast the check showed (at most 3.5 s)
			// has been hidden, which ends the thread.
			Looper.prepare();

			UpdateChecker.checkUpdate(service.getApplicationContext(), whetherShow);

			service.stopSelf();

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Looper.myLooper().quit();
				}
			}, TOAST_LINGER_MILLIS);
			Looper.loop();

		} catch (Exception e) {
			e.printStackTrace();
			service.stopSelf();
		}
	}
}
