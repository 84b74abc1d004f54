/*
 * End-to-end tests of the statistics pipeline against a local StubServer that records locate and
 * log requests. freshProcess resets the process-wide statistics state and reruns the application's
 * onCreate; that start locates the log server, opens a session and uploads the day's heartbeat,
 * which awaitStarted waits for. Tests then report events, switch the shadow network off or on, or
 * stop the server, and check which payloads arrived and which .stfile cache files exist. Most
 * checks poll with Host.await because uploads run on a separate worker thread.
 */
package com.netease.stat.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.netease.protecteyes.Host.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.netease.protecteyes.Host;
import com.netease.protecteyes.app.ProtectEyesApp;
import com.netease.protecteyes.app.StatHelper;
import com.netease.protecteyes.prefs.PreferenceHelper;
import com.netease.protecteyes.util.NetworkUtil;
import com.netease.protecteyes.util.Util;
import com.netease.stat.HeartBeatAlarm;
import com.netease.stat.StatisticService;
import com.netease.stat.cache.LogCacheManager;
import com.netease.storage.FilePaths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    static File cacheDir() {
        return new File(FilePaths.getStorageDir(), ".db_sf2");
    }

    static File[] cacheFiles() {
        File[] files = cacheDir().listFiles((dir, name) -> name.endsWith(".stfile"));
        // listFiles returns null while the directory does not exist, so that case becomes an empty
        // array and length checks still work.
        return files == null ? new File[0] : files;
    }

    /** Clears what an earlier test left in the process-wide statistics state, then starts the app again. */
    @Before
    public void freshProcess() throws Exception {
        // Storage is marked mounted and the stub server is started before onCreate runs, since the
        // start's locate request goes to that server.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = StubServer.start();
        StatUploadTask.stopWorker();
        StatisticService.shutdown();
        LogCacheManager.stopUploading();
        LogCacheManager.drain(true);
        LogCacheManager.drain(false);
        for (File f : cacheFiles()) {
            f.delete();
        }
        // initialized is a static field, so it would still be true from the previous test;
        // clearing it lets onCreate set up statistics again.
        Field initialized = StatHelper.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        ((ProtectEyesApp) app).onCreate();
    }

    @After
    public void stopServer() {
        StatUploadTask.stopWorker();
        StatisticService.shutdown();
        StubServer.stop();
    }

    /**
     * Adds the payload once for each matching event in it, so the list size counts events, not
     * requests.
     */
    private List<JSONObject> eventsNamed(String method) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (String payload : server.logPayloads()) {
            JSONObject json = new JSONObject(payload);
            JSONArray events = json.getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                if (method.equals(events.getJSONObject(i).getString("method"))) {
                    found.add(json);
                }
            }
        }
        return found;
    }

    /**
     * Turns checked JSON exceptions into an AssertionError so this check can be used inside await
     * lambdas.
     */
    private boolean received(String method) {
        try {
            return !eventsNamed(method).isEmpty();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the start has located the log server and its heartbeat is uploaded. */
    private void awaitStarted() throws InterruptedException {
        // Three stages in order: a session id exists, the heartbeat has arrived, and the day is
        // recorded with no upload running, so later uploads are not mixed with those of the start.
        await(() -> StatisticService.getSessionId() != null);
        await(() -> received("heartbeat"));
        await(() -> Util.isSameDay(app) && !LogCacheManager.isUploading());
    }

    private void setOnline(boolean online) {
        // Mobile follows online while Wi-Fi is always down, so the flag alone decides
        // connectivity; updateNetworkState applies the change without any broadcast.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, Host.network(ConnectivityManager.TYPE_MOBILE, online));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, Host.network(ConnectivityManager.TYPE_WIFI, false));
        NetworkUtil.updateNetworkState(app);
    }

    @Test
    public void startLocatesTheLogServerAndSendsTheDaysHeartbeat() throws Exception {
        await(() -> PreferenceHelper.getStatisticUrl(app) != null);
        assertEquals("http://analytics.example:8084/log", PreferenceHelper.getStatisticUrl(app));
        // The start makes exactly one locate request and stores the URL it returns.
        assertEquals(1, server.locatePayloads().size());
        assertEquals("easyeye", new JSONObject(server.locatePayloads().get(0)).getString("product"));
        await(() -> received("heartbeat"));
        await(() -> Util.isSameDay(app));

        // the alarm's next tick on the same day sends none
        new HeartBeatAlarm().onReceive(app, new Intent(app, HeartBeatAlarm.class));
        // The pause gives any second heartbeat time to arrive before the count, which must stay at
        // one.
        Thread.sleep(600);
        assertEquals(1, eventsNamed("heartbeat").size());
    }

    @Test
    public void heartbeatAlarmSendsOnANewDay() throws Exception {
        awaitStarted();
        // 2 * 24 * 3600 * 1000 = 172,800,000 ms, two days back, so the last heartbeat is not on
        // the current day; the alarm sends again and the day is then recorded as current.
        PreferenceHelper.setHeartbeatLastTime(app, System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
        new HeartBeatAlarm().onReceive(app, new Intent(app, HeartBeatAlarm.class));
        await(() -> {
            try {
                return eventsNamed("heartbeat").size() == 2;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        await(() -> Util.isSameDay(app));
    }

    @Test
    public void reportedEventReachesTheLogServerWithTheCommonFields() throws Exception {
        awaitStarted();
        StatisticService.reportEvent("share", System.currentTimeMillis(), 120);
        // flush sends the queued event now. The payload must carry every common field, and
        // product_ver matches the installed build 1.0.0.
        StatisticService.flush();
        await(() -> received("share"));
        JSONObject payload = eventsNamed("share").get(0);
        for (String key : new String[] {"xmid", "client", "ver", "os", "product_ver", "scr_res", "product", "protocolVersion"}) {
            assertTrue(key, payload.has(key));
        }
        assertEquals("easyeye", payload.getString("product"));
        assertEquals("1.0.0", payload.getString("product_ver"));
    }

    @Test
    public void offlineEventsAreCachedEncryptedAndUploadedOnceOnline() throws Exception {
        awaitStarted();
        setOnline(false);
        for (int i = 0; i < 3; i++) {
            StatisticService.reportEventNow("offline" + i);
        }
        Thread.sleep(800);
        // Each reportEventNow call is given time to take effect, yet no file appears after 800 ms.
        assertEquals(0, cacheFiles().length); // three are kept in memory

        StatisticService.reportEventNow("offline3");
        // The fourth event moves the held events into one non-empty cache file, whose raw bytes
        // are then searched for the event names as plain text.
        await(() -> cacheFiles().length == 1 && cacheFiles()[0].length() > 0);
        File cache = cacheFiles()[0];
        assertFalse(new String(Files.readAllBytes(cache.toPath()), StandardCharsets.ISO_8859_1).contains("offline"));
        StatisticService.reportEventNow("late"); // kept in memory
        Thread.sleep(300);

        // Going online and flushing uploads all four events from the file, deletes the file and
        // then sends the late event.
        setOnline(true);
        StatisticService.flush();
        await(() -> received("offline3"));
        for (int i = 0; i < 4; i++) {
            assertTrue(received("offline" + i));
        }
        await(() -> !cache.exists());
        await(() -> received("late")); // the upload goes on with what was kept in memory
    }

    @Test
    public void launchAndLogoutCarryTheCallersTimeAndNoDuration() throws Exception {
        awaitStarted();
        // The caller's times, 1,000,000 and 2,000,000 ms, must appear as each event's opTime
        // unchanged. A payload may carry other events, so it is scanned for the event whose method
        // matches.
        StatisticService.reportLaunch(1000000L);
        StatisticService.reportLogout(2000000L);
        StatisticService.flush();
        await(() -> received("launch") && received("logout"));
        for (String method : new String[] {"launch", "logout"}) {
            JSONArray events = eventsNamed(method).get(0).getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                if (method.equals(event.getString("method"))) {
                    assertEquals(method.equals("launch") ? 1000000L : 2000000L, event.getLong("opTime"));
                    assertFalse(event.has("costTime"));
                }
            }
        }
    }

    @Test
    public void eventsWaitForASessionId() throws Exception {
        awaitStarted();
        // Without a session id the flushed event is written to a cache file instead of being sent.
        StatisticService.setSessionId(null);
        StatisticService.reportEventNow("early");
        StatisticService.flush();
        await(() -> cacheFiles().length == 1);
        assertFalse(received("early"));
    }

    @Test
    public void failedUploadKeepsTheEvents() throws Exception {
        awaitStarted();
        // With the server down the flush fails and the event is saved to one cache file; after a
        // restart and a short pause, the next flush sends it and the file is removed.
        StubServer.stop();
        StatisticService.reportEventNow("kept");
        StatisticService.flush();
        await(() -> cacheFiles().length == 1);

        server = StubServer.start();
        Thread.sleep(300);
        StatisticService.flush();
        await(() -> received("kept"));
        await(() -> cacheFiles().length == 0);
    }

    @Test
    public void stopSavesPendingEventsAndEndsTheWorker() throws Exception {
        awaitStarted();
        // Offline, the pending event stays in memory while the worker thread exists. Stopping the
        // service and the worker must end the thread within 5 s, clear the worker field and leave
        // the event in one cache file.
        setOnline(false);
        StatisticService.reportEventNow("pending");
        Thread.sleep(600);
        UploadWorker worker = StatUploadTask.worker;
        assertNotNull(worker);

        StatisticService.stop();
        StatUploadTask.stopWorker();
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertNull(StatUploadTask.worker);
        assertEquals(1, cacheFiles().length);
    }
}
