/*
 * Runs the update flow end to end against StubServer. CheckVersionService reads the offer; a
 * silent check posts notification 101, and a forced check either opens PRISActivityUpdate or
 * toasts. PRISActivityUpdate then downloads the package, checks its md5 and hands it to the
 * package installer. Each test starts with 1.1.0 build 3 offered as a 6000-byte package, external
 * storage mounted with free space, and no earlier download, so resumed and failed downloads start
 * from a known file. Background work is waited on with Host.await. The server's recorded Range
 * headers show whether a download started fresh, resumed or was skipped.
 */
package com.netease.protecteyes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.netease.protecteyes.Host.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.netease.protecteyes.prefs.PreferenceHelper;
import com.netease.protecteyes.update.CheckVersionService;
import com.netease.protecteyes.util.Util;
import com.netease.storage.FilePaths;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Host host = new Host();
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private File pkg;
    /**
     * The exact content assertInstalls expects in the downloaded file.
     */
    private byte[] pkgBytes;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        pkg = tmp.newFile("protecteyes-1.1.0.apk");
        pkgBytes = new byte[6000];
        for (int i = 0; i < pkgBytes.length; i++) {
            // i * 31 cast to a byte repeats every 256 bytes, so bytes written at a wrong resume
            // offset change the content and fail the comparison.
            pkgBytes[i] = (byte) (i * 31);
        }
        Files.write(pkg.toPath(), pkgBytes);
        server.offerUpdate(pkg, "1.1.0", 3, "Night mode", "Faster start", "New icon");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 100000 free blocks for the external storage directory let the space check pass;
        // missingStorageNetworkOrSpaceShowTheirErrors lowers them later.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // A package left in the download folder would count as a partial or complete download, so
        // it is removed before each test.
        apk().delete();
    }

    @After
    public void tearDown() {
        host.shutdown();
        StubServer.stop();
    }

    /**
     * Starts CheckVersionService with the force flag, lets Host deliver the intent, then waits
     * until the service stops itself, which marks the end of its check.
     */
    private void check(boolean force) throws InterruptedException {
        CheckVersionService.start(app, force);
        host.runServices();
        CheckVersionService service = host.get(CheckVersionService.class);
        await(() -> shadowOf(service).isStoppedBySelf());
    }

    private Notification updateNotification() {
        return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(101);
    }

    /**
     * With a newer version on offer, a forced check opens PRISActivityUpdate directly; the
     * download tests reuse its intent and extras.
     */
    private Intent offeredUpdate() throws InterruptedException {
        check(true);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(PRISActivityUpdate.class.getName(), open.getComponent().getClassName());
        return open;
    }

    private File apk() {
        // The download target that setUp deletes and partial writes into.
        return new File(FilePaths.getExternalDir() + "/download/protecteyes-1.1.0.apk");
    }

    /**
     * Writes the first length bytes of the package, as if an earlier download had stopped there;
     * the folder is created because setUp only deletes the file.
     */
    private void partial(int length) throws Exception {
        apk().getParentFile().mkdirs();
        Files.write(apk().toPath(), Arrays.copyOf(pkgBytes, length));
    }

    /** Opens the update screen, taps update and waits for the package installer. */
    private Intent download(Intent open) throws Exception {
        PRISActivityUpdate activity = Robolectric.buildActivity(PRISActivityUpdate.class, open).setup().get();
        // The view with id 0x7F0A0022 must be disabled while the download runs;
        // closeButtonClosesTheScreen taps the same id to close.
        activity.findViewById(0x7F0A0021).performClick();
        assertFalse(activity.findViewById(0x7F0A0022).isEnabled());
        // peek leaves the intent queued, so getNextStartedActivity below still returns it.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Canonical paths make the path comparison independent of how the intent spells the file path.
     */
    private void assertInstalls(Intent install) throws Exception {
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk().getCanonicalPath(), new File(install.getData().getPath()).getCanonicalPath());
        assertArrayEquals(pkgBytes, Files.readAllBytes(apk().toPath()));
    }

    @Test
    public void silentCheckPostsANotificationForANewerVersion() throws Exception {
        check(false);
        // The silent check stores the offered version and build number as a pair, read back
        // version first.
        assertArrayEquals(new String[] {"1.1.0", "3"}, PreferenceHelper.getLatestVersion(app));
        // getSavedIntent recovers the activity intent inside the notification's PendingIntent, so
        // its extras are checked without tapping.
        Intent open = shadowOf(updateNotification().contentIntent).getSavedIntent();
        assertEquals(PRISActivityUpdate.class.getName(), open.getComponent().getClassName());
        assertEquals("1.1.0", open.getStringExtra("version"));
        // The md5 extra carries the hex digest without leading zeros, so a digest starting 00ab
        // compares as ab.
        assertEquals(StubServer.md5(pkg).replaceFirst("^0+", ""), open.getStringExtra("md5"));
        assertEquals("http://update.example/pkg/protecteyes-1.1.0.apk", open.getStringExtra("location"));
    }

    @Test
    public void silentCheckShowsNothingWithoutANewerVersion() throws Exception {
        // 1.0.0 build 1 is the installed version, so nothing is newer and the silent check shows
        // neither a notification nor a toast.
        server.offerUpdate(pkg, "1.0.0", 1, "a", "b", "c");
        check(false);
        assertNull(updateNotification());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void forcedCheckOpensTheUpdateScreenWithTheDescription() throws Exception {
        PRISActivityUpdate activity = Robolectric.buildActivity(PRISActivityUpdate.class, offeredUpdate()).setup().get();
        String text = ((TextView) activity.findViewById(0x7F0A0020)).getText().toString();
        assertTrue(text, text.contains("1.1.0.3"));
        assertTrue(text, text.contains(Util.formatFileSize(6000)));
        assertTrue(text, text.contains("Night mode") && text.contains("Faster start") && text.contains("New icon"));
    }

    @Test
    public void forcedCheckSaysWhenThereIsNoNewerVersionAndItsThreadEndsAfterTheToast() throws Exception {
        server.offerUpdate(pkg, "1.0.0", 1, "a", "b", "c");
        check(true);
        assertEquals(app.getString(R.string.no_newer_version), ShadowToast.getTextOfLatestToast());

        // worker is a private field of the service, read by reflection to watch the thread that
        // ran the check.
        Field field = CheckVersionService.class.getDeclaredField("worker");
        field.setAccessible(true);
        Thread worker = (Thread) field.get(host.get(CheckVersionService.class));
        worker.join(300);
        assertTrue(worker.isAlive()); // its looper still serves the toast
        // Advancing the clock 5 s lets the toast time out, after which the worker thread must end
        // within the 5 s join.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        worker.join(5000);
        assertFalse(worker.isAlive());
    }

    @Test
    public void forcedCheckReportsAnUnreachableServer() throws Exception {
        // The server is stopped before the check, so the request cannot connect; either of two
        // failure messages passes.
        StubServer.stop();
        check(true);
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, app.getString(R.string.check_fail1).equals(toast) || app.getString(R.string.check_fail2).equals(toast));
    }

    @Test
    public void updateDownloadsVerifiesAndInstallsThePackage() throws Exception {
        assertInstalls(download(offeredUpdate()));
        // A fresh download sends no Range header, which the server records as the string null.
        assertEquals(Arrays.asList("null"), server.rangeHeaders());
    }

    @Test
    public void partialDownloadResumesWithRange() throws Exception {
        Intent open = offeredUpdate();
        // A 2000-byte file written after the check makes the download resume with bytes=2000- for
        // the remaining 4000 bytes.
        partial(2000);
        assertInstalls(download(open));
        assertEquals(Arrays.asList("bytes=2000-"), server.rangeHeaders());
    }

    @Test
    public void serverIgnoringRangeRestartsFromZero() throws Exception {
        Intent open = offeredUpdate();
        partial(2000);
        // When the server answers the ranged request with the whole file, a second request without
        // Range follows and the file is written again from byte 0.
        server.ignoreRange(true);
        assertInstalls(download(open));
        assertEquals(Arrays.asList("bytes=2000-", "null"), server.rangeHeaders());
    }

    @Test
    public void packageAlreadyDownloadedIsInstalledWithoutDownloading() throws Exception {
        Intent open = offeredUpdate();
        // A file already 6000 bytes long is installed without any request to the server.
        partial(pkgBytes.length);
        assertInstalls(download(open));
        assertTrue(server.rangeHeaders().isEmpty());
        assertEquals(app.getString(0x7F07000D), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongMd5ShowsTheFailedViewAndDropsTheResumedFile() throws Exception {
        // A wrong md5 leads to the failure text, and the resumed file is deleted rather than kept
        // for another resume.
        Intent open = offeredUpdate().putExtra("md5", "123456");
        partial(2000);
        PRISActivityUpdate activity = Robolectric.buildActivity(PRISActivityUpdate.class, open).setup().get();
        activity.findViewById(0x7F0A0021).performClick();
        await(() -> activity.findViewById(0x7F0A001C) != null
                && app.getText(0x7F070017).equals(((TextView) activity.findViewById(0x7F0A001C)).getText()));
        assertFalse(apk().exists());
    }

    /**
     * The failure view is looked up repeatedly because it only exists once the failure is shown.
     */
    private void assertDownloadFails(Intent open) throws Exception {
        PRISActivityUpdate activity = Robolectric.buildActivity(PRISActivityUpdate.class, open).setup().get();
        activity.findViewById(0x7F0A0021).performClick();
        await(() -> activity.findViewById(0x7F0A001C) != null);
        assertEquals(app.getText(0x7F070017), ((TextView) activity.findViewById(0x7F0A001C)).getText());
    }

    @Test
    public void packageThatCannotBeFetchedOrHasNoSizeShowsTheFailedView() throws Exception {
        Intent open = offeredUpdate();
        // A size extra of 0 fails by itself; after server.reset the unchanged intent must fail
        // too, covering a package that cannot be fetched.
        assertDownloadFails(new Intent(open).putExtra("size", "0"));
        server.reset();
        assertDownloadFails(open);
    }

    /**
     * These checks fail on the main thread and show an alert dialog, so one idle of the main
     * looper is enough to read its message.
     */
    private CharSequence errorAfterTap(Intent open) {
        PRISActivityUpdate activity = Robolectric.buildActivity(PRISActivityUpdate.class, open).setup().get();
        activity.findViewById(0x7F0A0021).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
    }

    @Test
    public void missingStorageNetworkOrSpaceShowTheirErrors() throws Exception {
        Intent open = offeredUpdate();
        // Each case breaks one condition and restores the one before, so each tap sees a single
        // failure: storage removed, both networks disconnected, then 10 blocks with none free.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(app.getText(0x7F070012), errorAfterTap(open));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, Host.network(ConnectivityManager.TYPE_MOBILE, false));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, Host.network(ConnectivityManager.TYPE_WIFI, false));
        assertEquals(app.getText(0x7F070013), errorAfterTap(open));

        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, Host.network(ConnectivityManager.TYPE_WIFI, true));
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10, 0, 0);
        assertEquals(app.getText(0x7F070016), errorAfterTap(open));
    }

    @Test
    public void missingOrIncompleteExtrasCloseTheScreenWithAToast() throws Exception {
        // An intent with no extras finishes the screen with a toast.
        PRISActivityUpdate activity = Robolectric.buildActivity(PRISActivityUpdate.class,
                new Intent(app, PRISActivityUpdate.class)).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(0x7F070019), ShadowToast.getTextOfLatestToast());

        Intent open = offeredUpdate();
        // Dropping only md5 from an otherwise complete intent is enough for the same result.
        open.removeExtra("md5");
        // Cleared so the assertion below cannot match the toast from the first activity.
        ShadowToast.reset();
        activity = Robolectric.buildActivity(PRISActivityUpdate.class, open).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(0x7F070019), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closeButtonClosesTheScreen() throws Exception {
        PRISActivityUpdate activity = Robolectric.buildActivity(PRISActivityUpdate.class, offeredUpdate()).setup().get();
        activity.findViewById(0x7F0A0022).performClick();
        assertTrue(activity.isFinishing());
    }
}
