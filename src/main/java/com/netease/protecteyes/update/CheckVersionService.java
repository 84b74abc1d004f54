/*
 * Runs each update check on its own worker thread. Every non-null start intent interrupts and
 * drops the previous worker, then starts a new CheckVersionRunnable with the intent's show flag,
 * which defaults to false. onDestroy interrupts whatever worker is still held.
 */
package com.netease.protecteyes.update;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class CheckVersionService extends Service {

	private Thread worker;
	private static final String EXTRA_SHOW_FLAG = "whether_should_show";

	public static void start(Context context, boolean forceShow) {
		Intent intent = new Intent();
		intent.setClass(context, CheckVersionService.class);
		intent.putExtra(EXTRA_SHOW_FLAG, forceShow);

		context.startService(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (worker != null) {
			worker.interrupt();
			worker = null;
		}
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		handleIntent(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleIntent(intent);
		return START_STICKY;
	}

	private void handleIntent(Intent intent) {

		if (intent != null) {
			boolean toShow = intent.getBooleanExtra(EXTRA_SHOW_FLAG, false);
			// Interrupting only signals the old thread, so it can still finish its check alongside
			// the new one.
			if (worker != null) {
				worker.interrupt();
				worker = null;
			}

			worker = new Thread(new CheckVersionRunnable(this, toShow));
			worker.start();
		}

	}

}
