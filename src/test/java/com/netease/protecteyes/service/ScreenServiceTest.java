/*
 * Robolectric tests of the screen-overlay service, driven through its static start, stop and check
 * entry points. A request is handled only when the shared Host runs pending services, so each step
 * that sends an intent is followed by host.runServices() before state is checked. Results are read
 * from the notification posted under AppConstants.PACKAGE_HASH, the static overlay and protection
 * flags, the private timer field read by reflection, the shadow alarm list and the recorded
 * broadcasts. Broadcasts go through the main looper, which the broadcast helper idles so that
 * receivers have run before any assertion.
 */
package com.netease.protecteyes.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.netease.mobidroid.DATracker;
import com.netease.protecteyes.DAActivity;
import com.netease.protecteyes.Host;
import com.netease.protecteyes.MainActivity;
import com.netease.protecteyes.R;
import com.netease.protecteyes.app.AppConstants;
import com.netease.protecteyes.prefs.PreferenceHelper;
import com.netease.protecteyes.util.NetworkUtil;
import com.netease.protecteyes.util.NetworkType;
import com.netease.stat.HeartBeatAlarm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ScreenServiceTest {
    /**
     * JUnit builds a new test object for each test, so every test gets a fresh Host.
     */
    private final Host host = new Host();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServices() {
        // Runs after every test, so the services this test's host started are shut down before the
        // next test's setUp.
        host.shutdown();
    }

    /**
     * Sends the start request with on as the protection flag, then lets the host deliver it. The
     * returned instance has therefore already handled the request, which the timer and foreground
     * checks rely on.
     */
    private ScreenService start(boolean on) {
        ScreenService.startProtection(app, on);
        host.runServices();
        return host.get(ScreenService.class);
    }

    /**
     * Each post under one id replaces the previous one, so this returns the latest state rather
     * than a history.
     */
    private Notification posted() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(AppConstants.PACKAGE_HASH);
    }

    private CharSequence title(Notification n) {
        // A Notification carries only the RemoteViews layout, so it is inflated into a throwaway
        // FrameLayout to read the title text.
        View view = n.contentView.apply(app, new FrameLayout(app));
        return ((TextView) view.findViewById(R.id.notification_title)).getText();
    }

    @Test
    public void protectionTurnsOnAndOffFromTheNotification() throws Exception {
        // Progress 20 is stored before the start so that the overlay is built from it. The
        // expected colour is then computed for the same level by the overlay's own computeColor,
        // so the check does not depend on its formula.
        PreferenceHelper.setProgress(app, 20);
        ScreenService service = start(true);

        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(app.getText(R.string.running), title(posted()));
        assertEquals(app.getText(R.string.notif_des), posted().tickerText);
        assertTrue(ScreenService.isOverlayActive());
        int level20 = ScreenService.overlay.computeColor(20, 0);
        assertEquals(level20, ((android.graphics.drawable.ColorDrawable) ScreenService.overlay.overlayView.getBackground()).getColor());
        // The lookup defaults to true, so this passes only if the tap intent carries update
        // explicitly set to false; a missing extra would fail.
        assertFalse(shadowOf(posted().contentIntent).getSavedIntent().getBooleanExtra("update", true));

        // the notification's tap turns protection off
        posted().contentIntent.send();
        // send() only issues the toggle request, and running services is what removes the overlay
        // and reposts the notification with the closed title.
        host.runServices();
        assertFalse(ScreenService.isOverlayActive());
        assertFalse(ScreenService.isProtecting());
        assertEquals(app.getText(R.string.closed), title(posted()));
        assertEquals(app.getText(0x7F07002E), posted().tickerText);

        // and on again
        posted().contentIntent.send();
        host.runServices();
        // posted() is read again, so this second tap used the reposted notification's intent; both
        // flags come back on, so taps alternate rather than latch off.
        assertTrue(ScreenService.isOverlayActive());
        assertTrue(ScreenService.isProtecting());

        // the icon opens the main screen
        View view = posted().contentView.apply(app, new FrameLayout(app));
        // Clicking the inflated icon fires the click intent set on the layout, and
        // getNextStartedActivity returns, and consumes, the launch it caused.
        view.findViewById(R.id.notification_icon).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void stoppingRemovesOverlayTimerAndHeartbeat() throws Exception {
        ScreenService service = start(true);
        AlarmManager am = (AlarmManager) app.getSystemService(Application.ALARM_SERVICE);
        // Exactly one alarm is expected after a start: the heartbeat alarm checked in the next
        // test.
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
        assertNotNull(timer(service));

        ScreenService.stopProtection(app);
        // The stop is handled here, and four effects are then checked: the overlay field is
        // cleared, the timer is nulled, the alarm is removed and the close broadcast is sent.
        host.runServices();

        assertNull(ScreenService.overlay);
        assertNull(timer(service));
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
        boolean closeSent = false;
        // getBroadcastIntents lists every broadcast sent so far; the |= counts an
        // ACTION_SEND_CLOSE wherever it falls in that list.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            closeSent |= AppConstants.ACTION_SEND_CLOSE.equals(i.getAction());
        }
        assertTrue(closeSent);
    }

    @Test
    public void firstStartSchedulesTheHalfHourHeartbeat() {
        start(true);
        AlarmManager am = (AlarmManager) app.getSystemService(Application.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getScheduledAlarms().get(0);
        // 30 * 60 * 1000 = 1,800,000 ms, a half-hour repeat interval.
        assertEquals(30 * 60 * 1000L, alarm.getIntervalMs());
        assertEquals(HeartBeatAlarm.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        start(true);
        // A second start must not stack another heartbeat alarm, so the list still holds one
        // entry.
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
    }

    private static Object timer(ScreenService service) throws Exception {
        // The timer has no accessor, so the private field named timer is read reflectively;
        // renaming that field makes every caller fail with NoSuchFieldException.
        Field f = ScreenService.class.getDeclaredField("timer");
        f.setAccessible(true);
        return f.get(service);
    }

    private void topActivity(String className) {
        // Makes the shadow ActivityManager report a single running task whose top activity is
        // className, which is what the foreground check sees in front.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName("com.example", className);
        shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Robolectric delivers sendBroadcast through the main looper, so idling it runs the
        // receivers before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the check timer's next request and hands it to the service. */
    private void awaitCheck() throws InterruptedException {
        // Polls real time in 50 ms steps for up to 5000 ms because the request comes from the
        // service's own timer, not from anything the test drives. peek leaves the intent queued
        // for runServices, and the fromCheck extra shows it is a check rather than another start.
        long end = System.currentTimeMillis() + 5000;
        while (shadowOf(app).peekNextStartedService() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Intent next = shadowOf(app).peekNextStartedService();
        assertNotNull(next);
        assertTrue(next.getBooleanExtra("fromCheck", false));
        host.runServices();
    }

    @Test
    public void foregroundCheckHidesOverlayOverThePackageInstaller() throws Exception {
        // With the installer on top, the check hides the overlay but leaves protection on; once an
        // ordinary launcher is on top, the next check shows the overlay again.
        topActivity("com.android.packageinstaller.PackageInstallerActivity");
        start(true);
        awaitCheck();
        assertFalse(ScreenService.isOverlayActive());
        assertTrue(ScreenService.isProtecting());

        topActivity("com.example.Launcher");
        awaitCheck();
        assertTrue(ScreenService.isOverlayActive());
    }

    @Test
    public void checkRequestsNeverTurnProtectionOn() {
        start(false);
        // startFromCheck asks with true, yet neither flag turns on after a start with false.
        ScreenService.startFromCheck(app, true);
        host.runServices();
        assertFalse(ScreenService.isProtecting());
        assertFalse(ScreenService.isOverlayActive());
    }

    @Test
    public void screenOffStopsTheTimerAndScreenOnRestartsIt() throws Exception {
        ScreenService service = start(true);
        // Each screen broadcast is followed by runServices, so any service request it produced is
        // handled before the timer field is read.
        broadcast(Intent.ACTION_SCREEN_OFF);
        host.runServices();
        assertNull(timer(service));

        broadcast(Intent.ACTION_SCREEN_ON);
        host.runServices();
        assertNotNull(timer(service));
    }

    @Test
    public void screenOnLeavesTheTimerOffWhileProtectionIsOff() throws Exception {
        ScreenService service = start(false);
        broadcast(Intent.ACTION_SCREEN_ON);
        host.runServices();
        assertNull(timer(service));
    }

    @Test
    public void connectivityChangeRefreshesNetworkState() {
        start(true);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        // Mobile is reported disconnected and Wi-Fi connected, so only Wi-Fi is up; after the
        // broadcast, getWirelessType reports EWirelessWIFI, and with Wi-Fi also down it becomes
        // EWirelessUnknow.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, Host.network(ConnectivityManager.TYPE_MOBILE, false));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, Host.network(ConnectivityManager.TYPE_WIFI, true));
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        assertEquals(NetworkType.EWirelessWIFI, NetworkUtil.getWirelessType(app));

        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, Host.network(ConnectivityManager.TYPE_WIFI, false));
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        assertEquals(NetworkType.EWirelessUnknow, NetworkUtil.getWirelessType(app));
    }

    @Test
    public void bootStartsProtectionOnlyWhenAutoStartIsOn() {
        // No auto-start setting has been changed yet, so the boot broadcast starts ScreenService
        // with update=true. getNextStartedService consumes that start, so the later null check
        // sees only starts made after it.
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ScreenService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("update", false));

        PreferenceHelper.setBootAuto(app, false);
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void externalStartOpensAndClosesAnAnalyticsSession() {
        // A start carrying the external extra makes the service launch DAActivity. Building that
        // activity from the launch intent and running setup opens a tracker session and finishes
        // it at once; pausing then closes the session.
        Intent intent = ScreenService.createUpdateIntent(app, true).putExtra("external", true);
        app.startService(intent);
        host.runServices();
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(DAActivity.class.getName(), launched.getComponent().getClassName());

        org.robolectric.android.controller.ActivityController<DAActivity> controller =
                Robolectric.buildActivity(DAActivity.class, launched).setup();
        assertTrue(controller.get().isFinishing());
        assertTrue(DATracker.getInstance().isSessionOpen());
        controller.pause();
        assertFalse(DATracker.getInstance().isSessionOpen());
    }
}
