/*
 * Foreground service that drives the screen-tint overlay and its ongoing notification. Each
 * request arrives as an intent built by the static helpers, and onStartCommand sorts it into timer
 * control, a plain toggle, or a foreground-check request. The overlay and the protecting flag are
 * static, so the helpers and the check task can read them without a service reference. Toggles
 * start or stop the 2-second check timer, show or hide the shared overlay, and repost the
 * notification, whose tap sends the opposite toggle back here. onDestroy unregisters the
 * receivers, removes the overlay, and stops the timer and the statistics alarm.
 */
package com.netease.protecteyes.service;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.netease.protecteyes.DAActivity;
import com.netease.protecteyes.MainActivity;
import com.netease.protecteyes.R;
import com.netease.protecteyes.app.AppConstants;
import com.netease.protecteyes.app.ProtectEyesApp;
import com.netease.protecteyes.prefs.PreferenceHelper;
import com.netease.protecteyes.receive.ConnectivityReceiver;
import com.netease.protecteyes.receive.ScreenOnAndOffReceiver;
import com.netease.stat.HeartBeatAlarm;

import java.util.List;
import java.util.Timer;

public class ScreenService extends Service {
	private static final long TIMER_PERIOD = 2000; // 计时器的执行周期
	private static final long HEARTBEAT_INTERVAL = 30 * 60 * 1000; // 统计心跳间隔时间，30分钟一根心跳
	// 屏幕亮屏/灭屏的广播接收者
	private ScreenOnAndOffReceiver screenReceiver;

	// 记录网络变化的广播接收器
	private ConnectivityReceiver connectivityReceiver;

	/**
	 * Shared with the static helpers and the check task; it is null until the first on request and
	 * is reset to null in onDestroy.
	 */
	static ScreenOverlay overlay;
	/**
	 * Only requests that are not from the foreground check, and onDestroy, change this. The check
	 * task can never turn protection on or off by itself.
	 */
	private static boolean protecting;

	private Notification notification;

	private Timer timer;
	private ForegroundCheckTask checkTask;

	// 统计心跳的定时执行意图
	PendingIntent heartbeatIntent;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Runs before any request and uses the same id that notifyStarted and notifyClosed repost
		// under, so those calls replace this notification.
		startForeground(AppConstants.PACKAGE_HASH, buildNotification(false));

		// 注册亮屏/灭屏的broadcast receiver
		screenReceiver = new ScreenOnAndOffReceiver();
		IntentFilter screenFilter = new IntentFilter();
		screenFilter.addAction(Intent.ACTION_SCREEN_ON);
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screenReceiver, screenFilter);

		// 注册网络状态变化监听
		connectivityReceiver = new ConnectivityReceiver();
		IntentFilter conFilter = new IntentFilter();
		conFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connectivityReceiver, conFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (screenReceiver != null) {
			unregisterReceiver(screenReceiver);
			screenReceiver = null;
		}
		if (connectivityReceiver != null) {
			unregisterReceiver(connectivityReceiver);
			connectivityReceiver = null;
		}

		if (overlay != null) {
			overlay.removeOverlay();
			overlay = null;
		}
		stopTimer();
		protecting = false;

		stopHeartbeat();

		sendBroadcast(new Intent("android.com.netease.protecteyes.action.send.close"));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		if (intent != null) {
			boolean isControlTimer = intent.getBooleanExtra("isControlTimer",
					false);
			// Timer-control requests return before the heartbeat and toggle logic, so they leave
			// the overlay and the protecting flag untouched.
			if (isControlTimer) {
				boolean isStart = intent.getBooleanExtra("isStart", false);
				if (isStart) {
					startTimer();
				} else {
					stopTimer();
				}
				return START_STICKY;
			}
			
			// 使用统计
			startHeartbeat();

			// A missing update extra defaults to true, so a bare start intent turns protection on.
			boolean newStat = intent.getBooleanExtra("update", true);

			boolean external = intent.getBooleanExtra("external", false);

			boolean isFromCheck = intent.getBooleanExtra("fromCheck", false);
			// An on request that is also marked external calls DAActivity.launch as well.
			if (newStat && external) {
				DAActivity.launch(this);
			}

			// Only requests that are not from the check move the timer and the flag; check
			// requests fall through to the overlay block below.
			if (newStat && !isFromCheck) {
				startTimer();
				protecting = true;
			}

			else if (!newStat && !isFromCheck) {
				stopTimer();
				protecting = false;
			}

			// 来自前台检测的请求只在保护开启时生效
			if (!isFromCheck || protecting) {
				// Example: the check asks to hide (update false, fromCheck true) while protecting
				// is true, so the overlay hides and the closed notification is posted; with
				// protecting false the same request changes nothing.
				if (!newStat) {
					if (overlay != null && overlay.isShowing()) {
						overlay.hideOverlay();
					}

					notifyClosed();

				} else {
					// The first on request builds and attaches the overlay and applies the stored
					// progress; later ones only reveal the existing view, which keeps its colour.
					if (overlay == null) {
						overlay = new ScreenOverlay(getApplicationContext());
						overlay.addOverlay();
						int progress = PreferenceHelper.getProgress(this);
						overlay.setLevel(progress);
					} else if (!overlay.isShowing()) {
						overlay.showOverlay();
					}

					notifyStarted();
				}
			}
		}

		return START_STICKY;
	}

	/**
	 * Reads the class name of the top activity of the most recent task. An empty task list makes
	 * get(0) throw, which ForegroundCheckTask catches before skipping that tick.
	 */
	String getTopActivityName(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningTaskInfo> info = am.getRunningTasks(1);
		RunningTaskInfo runningTaskInfo = info.get(0);
		return runningTaskInfo.topActivity.getClassName();
	}

	public static void setOverlayLevel(int progress) {
		if(overlay != null){
			overlay.setLevel(progress);
		}
	}

	public static boolean isProtecting() {
		return protecting;
	}

	public static void startProtection(Context context, boolean start) {
		Intent intent = new Intent(context, ScreenService.class);
		intent.putExtra("update", start);
		context.startService(intent);
	}

	public static void stopProtection(Context context) {
		Intent intent = new Intent(context, ScreenService.class);
		context.stopService(intent);
	}

	/**
	 * Broadcasts the start action, then rewrites the title and tap intent before reposting, so the
	 * notification matches the new state.
	 */
	private void notifyStarted() {

		sendBroadcast(new Intent("android.com.netease.protecteyes.action.send.start"));

		NotificationManager nm = (NotificationManager) ProtectEyesApp
				.getInstance().getSystemService(Service.NOTIFICATION_SERVICE);

		updateNotification(false);
		
		nm.notify(AppConstants.PACKAGE_HASH, notification);
	}

	private void notifyClosed() {
		sendBroadcast(new Intent("android.com.netease.protecteyes.action.send.close"));
		NotificationManager nm = (NotificationManager) ProtectEyesApp
				.getInstance().getSystemService(Service.NOTIFICATION_SERVICE);
		
		updateNotification(true);

		nm.notify(AppConstants.PACKAGE_HASH, notification);

	}

	/**
	 * Assigns the notification field before calling updateNotification, which reads it. On SDK 11
	 * and up, the layout's icon opens MainActivity.
	 */
	private Notification buildNotification(boolean closed) {
		notification = new Notification();
		notification.icon = R.drawable.release_e_ml;

		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		int sdk = Build.VERSION.SDK_INT;

		int layoutRes = sdk >= 11 ? R.layout.notification_new
				: R.layout.notification;
		RemoteViews contentView = new RemoteViews(ProtectEyesApp.getInstance()
				.getPackageName(), layoutRes);
		notification.contentView = contentView;
		updateNotification(closed);

		if (sdk >= 11) {
			Intent intent = MainActivity.createIntent(ProtectEyesApp
					.getInstance());

			PendingIntent contentIntent = PendingIntent.getActivity(
					ProtectEyesApp.getInstance(), 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			notification.contentView.setOnClickPendingIntent(
					R.id.notification_icon, contentIntent);
		}
		return notification;
	}

	/**
	 * A tap sends update equal to closed, the opposite of the current state: when closed it sends
	 * true and turns protection back on, and when running it sends false.
	 */
	private void updateNotification(boolean closed) {
		int sdk = Build.VERSION.SDK_INT;

		CharSequence contentTitle;
		CharSequence tickerText;
		if (closed) {
			contentTitle = getText(R.string.closed);
			tickerText = getText(R.string.ticker_closed);
		} else {
			contentTitle = getText(R.string.running);
			tickerText = getText(R.string.notif_des);
		}

		notification.tickerText = tickerText;

		notification.contentView.setTextViewText(R.id.notification_title,
				contentTitle);

		// 点击通知切换保护状态
		Intent intent = createUpdateIntent(this, closed);
		PendingIntent contentIntent = PendingIntent.getService(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		notification.contentIntent = contentIntent;
		if (sdk >= 11) {
			Intent mainIntent = MainActivity.createIntent(ProtectEyesApp
					.getInstance());

			PendingIntent iconIntent = PendingIntent.getActivity(
					ProtectEyesApp.getInstance(), 0, mainIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			notification.contentView.setOnClickPendingIntent(
					R.id.notification_icon, iconIntent);
		}

	}

	public static Intent createUpdateIntent(Context context, boolean newStat) {
		Intent intent = new Intent(context, ScreenService.class);
		intent.putExtra("update", newStat);
		return intent;
	}

	/**
	 * Copies the static reference once, so the null check and the isShowing call see the same
	 * object.
	 */
	public static boolean isOverlayActive() {
		ScreenOverlay current = overlay;
		return current != null ? current.isShowing() : false;
	}

	/**
	 * The fromCheck mark makes onStartCommand ignore the request unless protection is on, and
	 * keeps it from touching the timer or the flag.
	 */
	public static void startFromCheck(Context context, boolean newStat) {
		Intent intent = new Intent(context, ScreenService.class);
		intent.putExtra("update", newStat);
		intent.putExtra("fromCheck", true);
		context.startService(intent);
	}

	public static void controlTimer(Context context, boolean isStart) {
		Intent intent = new Intent(context, ScreenService.class);
		intent.putExtra("isControlTimer", true);
		intent.putExtra("isStart", isStart);
		context.startService(intent);
	}

	// 启动timer来验证前台程序
	private void startTimer() {
		// The null guard keeps repeat starts from stacking timers. The first check runs at once,
		// then every 2 seconds on the timer's own thread.
		if (timer == null) {
			checkTask = new ForegroundCheckTask(this, this);
			timer = new Timer();
			timer.scheduleAtFixedRate(checkTask, 0, TIMER_PERIOD);
		}
	}

	// 关闭前台进程检测定时器
	private void stopTimer() {
		// Both the timer and the task are cancelled and dropped, because a cancelled TimerTask
		// cannot be scheduled again; a later startTimer makes fresh ones.
		if (timer != null) {
			timer.cancel();
			timer = null;
			checkTask.cancel();
			checkTask = null;
		}
	}

	private void startHeartbeat() {
		// Scheduled once per service instance: a wake-up alarm fires HeartBeatAlarm now and then
		// every 30 minutes, until stopHeartbeat cancels the same PendingIntent.
		if (heartbeatIntent == null) {
			Intent i = new Intent(this, HeartBeatAlarm.class);
			heartbeatIntent = PendingIntent.getBroadcast(this, 0, i, 0);
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
					HEARTBEAT_INTERVAL, heartbeatIntent);
		}
	}

	private void stopHeartbeat() {
		if (heartbeatIntent != null) {
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			am.cancel(heartbeatIntent);
			heartbeatIntent = null;
		}
	}
}
