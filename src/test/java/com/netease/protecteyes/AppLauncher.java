/*
 * Runs the app once as a console demo, with no assertions. It writes a package file, has
 * StubServer offer it as a newer build, builds MainActivity and lets Host start the services the
 * activity requested. It then reads the overlay from the window manager, the ScreenService
 * foreground notification and the update notification. Last, it draws the activity into a bitmap.
 * The server offer has to be in place before the activity is built, because the check at start
 * runs as soon as Host delivers the start intents.
 */
package com.netease.protecteyes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.netease.protecteyes.service.ScreenService;
import com.netease.protecteyes.update.CheckVersionService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import stubserver.StubServer;

/**
 * Starts the app as the device would: Robolectric creates ProtectEyesApp from the manifest and
 * launches MainActivity; the services it asks for are started by the host. Prints the protection
 * state and saves target/main-screen.png. Not part of the test run: mvn test -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    /**
     * One Host per test instance, holding the service controllers that runServices builds so get
     * and shutdown can reach them.
     */
    private final Host host = new Host();

    /**
     * Destroys the services Host created so none of them outlives this run.
     */
    @After
    public void stopServices() {
        host.shutdown();
    }

    @Test
    public void launch() throws Exception {
        // the update server's stand-in offers a newer build, so the silent check at start finds it
        File pkg = new File("target/protecteyes-1.1.0.apk");
        // 4096 zero bytes give the server a file to describe; nothing in this run reads its
        // content back.
        Files.write(pkg.toPath(), new byte[4096]);
        StubServer.start().offerUpdate(pkg, "1.1.0", 2, "Softer night colours", "Overlay kept over dialogs", "New icon");

        // setup() takes the activity through create, start and resume, which is where it asks for
        // its services; those requests are only recorded until runServices below.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.runServices();

        // ShadowWindowManagerImpl keeps every view added through the window manager, so the
        // overlay is found here without any handle from the service.
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(WindowManager.class);
        for (View view : ((ShadowWindowManagerImpl) shadowOf(wm)).getViews()) {
            if (view.getClass() != View.class) {
                continue; // the overlay is the app's one plain View
            }
            // %08X prints the ARGB int alpha first, so a value starting 00 means the overlay is
            // fully clear whatever its RGB.
            System.out.printf("overlay: %s, colour #%08X%n", view.getVisibility() == View.VISIBLE ? "showing" : "hidden",
                    ((ColorDrawable) view.getBackground()).getColor());
        }
        System.out.println("protection on: " + ScreenService.isProtecting() + ", overlay showing: " + ScreenService.isOverlayActive());
        // The notification ScreenService passed to startForeground; its RemoteViews are inflated
        // into a throwaway FrameLayout only to read the title text.
        Notification n = shadowOf(host.get(ScreenService.class)).getLastForegroundNotification();
        View content = n.contentView.apply(activity, new FrameLayout(activity));
        System.out.println("notification: " + ((TextView) content.findViewById(R.id.notification_title)).getText());

        CheckVersionService check = host.get(CheckVersionService.class);
        // Polls at most 100 times 50 ms, about 5 s, because the check runs off the main thread and
        // the service stops itself when done; if it never stops, the loop just ends and the print
        // below shows whatever was posted by then.
        for (int i = 0; i < 100 && !shadowOf(check).isStoppedBySelf(); i++) {
            Thread.sleep(50);
        }
        NotificationManager nm = (NotificationManager) activity.getSystemService(NotificationManager.class);
        // The update notification is looked up by id 101, the same id UpdateTest reads; null means
        // nothing newer was found or the check had not finished.
        Notification update = shadowOf(nm).getNotification(101);
        System.out.println("update check: " + (update == null ? "no newer version" : update.tickerText));

        View root = activity.getWindow().getDecorView();
        // Math.max keeps the bitmap at least 1 by 1, since createBitmap rejects a zero width or
        // height when the decor view has no size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
            // The quality argument 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("main screen saved to target/main-screen.png");
    }
}
