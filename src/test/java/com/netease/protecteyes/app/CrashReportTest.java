/*
 * Checks the default uncaught exception handler, a CrashHandler. A crash on any thread is logged
 * under ThreadUncaughtExceptionHandler, kills the process and sends a feedback report to
 * StubServer. One named message leaves the process alive. Each test starts the server and clears
 * Robolectric's record of killed processes, so wasKilled reflects only the crash raised in that
 * test.
 */
package com.netease.protecteyes.app;

import static com.netease.protecteyes.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;
import android.os.Process;

import com.netease.protecteyes.util.DeviceUtil;
import com.netease.protecteyes.util.SystemInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        ShadowProcess.clearKilledProcesses();
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    private static void crashOnAThread(RuntimeException e) throws InterruptedException {
        // The exception is thrown on a new thread and joined, so the default handler has finished
        // with it before the test goes on.
        Thread thread = new Thread(() -> {
            throw e;
        });
        thread.start();
        thread.join();
    }

    @Test
    public void uncaughtExceptionIsLoggedReportedAndKillsTheProcess() throws Exception {
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        crashOnAThread(new IllegalStateException("boom"));

        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ThreadUncaughtExceptionHandler")) {
            logged |= item.msg.contains("IllegalStateException: boom");
        }
        assertTrue(logged);

        // The report is sent in the background, so the test waits until the server has received at
        // least one feedback form.
        await(() -> !server.feedback().isEmpty());
        Map<String, String> report = server.feedback().get(0);
        assertEquals("82007015", report.get("feedbackId"));
        assertEquals("82007005", report.get("productId"));
        // resolution joins screen resolution, the OS release and the brand with semicolons.
        assertEquals(DeviceUtil.getScreenResolution(app) + ";android/" + Build.VERSION.RELEASE + ";EASYEYE/" + Build.BRAND,
                report.get("resolution"));
        assertEquals("anonymous", report.get("userName"));
        assertEquals("android Protect Eyes Crash_R1(" + SystemInfo.getDeviceInfo(app) + ")", report.get("title"));
        String content = report.get("content");
        // content holds the exception text followed by a trailer with the reporter name and a
        // ManuID field.
        assertTrue(content, content.contains("java.lang.IllegalStateException: boom"));
        assertTrue(content, content.contains("Reported by anonymous"));
        assertTrue(content, content.contains("ManuID: "));
    }

    @Test
    public void onlyTheNamedAnrMessageLeavesTheProcessAlive() throws Exception {
        // A RuntimeException with this exact message leaves the process alive; any other, even one
        // with no message, still kills it.
        crashOnAThread(new RuntimeException("android.app.ANRAppManager.dumpMessageHistory"));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        crashOnAThread(new RuntimeException());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
