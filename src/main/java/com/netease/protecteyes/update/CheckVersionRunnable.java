package com.netease.protecteyes.update;

import android.os.Looper;

class CheckVersionRunnable implements Runnable {
	final CheckVersionService service;
	final boolean whetherShow;

	CheckVersionRunnable(CheckVersionService service, boolean whetherShow) {
		super();
		this.service = service;
		this.whetherShow = whetherShow;
	}

	@Override
	public void run() {
		try {

			// Lets code on this worker thread use a Looper. loop() blocks the thread, so stopSelf
			// has to come before it.
			Looper.prepare();

			UpdateChecker.checkUpdate(service.getApplicationContext(), whetherShow);

			service.stopSelf();

			Looper.loop();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
