/*
 * Drives MainActivity under Robolectric through each user path: the brightness seek bar and the
 * overlay colour it sets, closing by touching outside the panel, each popup menu item, the
 * new-version badge and a model-specific prompt. Most tests launch through launch(), which lets
 * Host run the services the activity asked for and drops any start still recorded. Stored state is
 * set up and checked through PreferenceHelper. A page only opens once handleUrls has registered an
 * activity for its URL; before that, the activity shows the no-browser toast.
 */
package com.netease.protecteyes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.protecteyes.prefs.PreferenceHelper;
import com.netease.protecteyes.service.ScreenOverlay;
import com.netease.protecteyes.service.ScreenService;
import com.netease.protecteyes.update.CheckVersionService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Host host = new Host();
    /**
     * The application Robolectric creates for each test; preferences, shadows and system services
     * are all reached through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopServices() {
        host.shutdown();
    }

    /**
     * Any start still recorded after runServices is dropped, so a later getNextStartedService sees
     * only starts caused by the test's own action.
     */
    private MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.runServices();
        shadowOf(app).clearStartedServices();
        return activity;
    }

    /**
     * Clicks menu_more and returns the popup's content view; the assertion fails early if no popup
     * is showing, since every item lookup depends on it.
     */
    private View openMenu(MainActivity activity) {
        activity.findViewById(R.id.menu_more).performClick();
        assertTrue(activity.popupWindow.isShowing());
        return activity.popupWindow.getContentView();
    }

    /**
     * Reads the drawable resource the auto-start toggle was last set from, so tests can compare
     * R.drawable ids instead of images.
     */
    private static int iconOf(View menu) {
        ImageView toggle = (ImageView) menu.findViewById(R.id.boot_toggle);
        return shadowOf(toggle.getDrawable()).getCreatedFromResId();
    }

    /**
     * Registers a resolver entry for a VIEW intent on this exact URL; without it the package
     * manager resolves nothing and the activity toasts instead of opening the page.
     */
    private void handleUrls(String url) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.browser";
        info.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
    }

    @Test
    public void movingTheSeekBarSavesTheLevelAndRecoloursTheOverlay() {
        // Stored before launch, so the seek bar has to start from the saved 25 rather than the
        // default 40 seen in AppStartTest.
        PreferenceHelper.setProgress(app, 25);
        MainActivity activity = launch();
        assertEquals(25, activity.brightnessSeekBar.getProgress());

        // setProgress from code still calls the seek bar's change listener, which is where the
        // level is saved and the overlay recoloured.
        activity.brightnessSeekBar.setProgress(60);
        View overlay = null;
        // The overlay is picked out as the plain View among the window manager's views; if several
        // matched, the last one would be used.
        for (View v : ((org.robolectric.shadows.ShadowWindowManagerImpl) shadowOf((android.view.WindowManager) app.getSystemService(Application.WINDOW_SERVICE))).getViews()) {
            if (v.getClass() == View.class) {
                overlay = v;
            }
        }
        // A fresh ScreenOverlay supplies the expected colour for level 60, so the test does not
        // hard-code the blend.
        ScreenOverlay colours = new ScreenOverlay(app);
        assertEquals(colours.computeColor(60, 0), ((ColorDrawable) overlay.getBackground()).getColor());
        // A second, new activity must read 60 back, which shows the level was persisted and not
        // only held by the first activity.
        assertEquals(60, Robolectric.buildActivity(MainActivity.class).setup().get().brightnessSeekBar.getProgress());
    }

    @Test
    public void colourBlendsFromClearToDarkAmberOverEightySteps() {
        // Level 0 is fully transparent and 80 the darkest. Level 40 sits halfway on each channel:
        // alpha (0+180)/2 = 90, red (200+10)/2 = 105, green (180+10)/2 = 95 and blue (60+0)/2 =
        // 30.
        ScreenOverlay overlay = new ScreenOverlay(app);
        assertEquals(android.graphics.Color.argb(90, 105, 95, 30), overlay.computeColor(40, 0));
        assertEquals(android.graphics.Color.argb(0, 200, 180, 60), overlay.computeColor(0, 0));
        assertEquals(android.graphics.Color.argb(180, 10, 10, 0), overlay.computeColor(80, 0));
    }

    @Test
    public void touchAroundThePanelClosesItAndProtectionKeepsRunning() {
        // Each of the four margin views gets its own fresh activity, because the first touch
        // finishes the activity it lands on.
        for (int id : new int[] {R.id.top, R.id.bottom, R.id.left, R.id.right}) {
            MainActivity activity = launch();
            long now = SystemClock.uptimeMillis();
            // A single ACTION_DOWN at (1, 1) is enough; the activity finishes without an
            // ACTION_UP.
            activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            assertTrue(activity.isFinishing());
        }
        // Applies any stop requests the finishing activities made; the overlay still being active
        // shows that closing the panel leaves protection running.
        host.runServices();
        assertTrue(ScreenService.isOverlayActive());
    }

    @Test
    public void autoStartItemFlipsTheSettingAndItsIconBothWays() {
        MainActivity activity = launch();
        View menu = openMenu(activity);
        // Auto start is on by default, so the first open shows the selected checkbox icon.
        assertEquals(R.drawable.eyes_popupview_checkbox_select, iconOf(menu));

        // One click both writes the preference and swaps the icon in the menu that is already
        // open.
        menu.findViewById(R.id.auto_boot_item).performClick();
        assertFalse(PreferenceHelper.isBootAuto(app));
        assertEquals(R.drawable.eyes_popupview_checkbox_normal, iconOf(menu));

        // Dismissing and reopening must set the icon again from the stored setting.
        activity.popupWindow.dismiss();
        assertEquals(R.drawable.eyes_popupview_checkbox_normal, iconOf(openMenu(activity)));

        // The click goes through the reopened popup's content view, since dismissing clears the
        // listeners of the earlier menu's items.
        activity.popupWindow.getContentView().findViewById(R.id.auto_boot_item).performClick();
        assertTrue(PreferenceHelper.isBootAuto(app));
        assertEquals(R.drawable.eyes_popupview_checkbox_select, iconOf(activity.popupWindow.getContentView()));
    }

    @Test
    public void updateItemStartsAForcedCheck() {
        MainActivity activity = launch();
        // The item found as notification_item is the one that starts the update check service.
        openMenu(activity).findViewById(R.id.notification_item).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CheckVersionService.class.getName(), started.getComponent().getClassName());
        // whether_should_show set to true marks a forced check; in UpdateTest a forced check opens
        // the update screen or toasts, while a silent one posts a notification.
        assertTrue(started.getBooleanExtra("whether_should_show", false));
    }

    @Test
    public void tipsItemOpensItsPageOrSaysThereIsNoBrowser() {
        MainActivity activity = launch();
        openMenu(activity).findViewById(R.id.share_item).performClick();
        // With no handler for the page, the tap toasts and starts no activity.
        assertEquals(app.getString(R.string.no_web_browser), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Once the URL is registered, the same tap starts a VIEW intent whose data is that URL.
        handleUrls("http://pages.example/special/easyeye_tips.html");
        activity.popupWindow.getContentView().findViewById(R.id.share_item).performClick();
        assertEquals("http://pages.example/special/easyeye_tips.html",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void miuiItemShowsOnXiaomiOnlyAndOpensTheGuide() {
        View menu = openMenu(launch());
        assertEquals(View.GONE, menu.findViewById(R.id.miui_item).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.miui_split).getVisibility());

        // The activity is launched again after the manufacturer changes, so the menu is built with
        // the new value.
        ShadowBuild.setManufacturer("Xiaomi");
        MainActivity activity = launch();
        menu = openMenu(activity);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.miui_item).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.miui_split).getVisibility());
        handleUrls("http://pages.example/special/easyeye_miui.html");
        menu.findViewById(R.id.miui_item).performClick();
        assertEquals("http://pages.example/special/easyeye_miui.html",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void exitStopsEverythingAndKillsBackgroundProcessesASecondLater() {
        MainActivity activity = launch();
        // The item found as about_item exits: it dismisses and nulls the popup, finishes the
        // activity and asks for ScreenService to stop.
        openMenu(activity).findViewById(R.id.about_item).performClick();
        assertNull(activity.popupWindow);
        assertTrue(activity.isFinishing());
        // The stop is only recorded until Host applies it here, after which host.get returns null
        // and the overlay is off.
        host.runServices();
        assertNull(host.get(ScreenService.class));
        assertFalse(ScreenService.isOverlayActive());

        ActivityManager am = (ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE);
        // Nothing is killed at exit time; only after the main looper advances one second does the
        // shadow ActivityManager hold this package as killed.
        assertNull(shadowOf(am).getBackgroundPackage());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(app.getPackageName(), shadowOf(am).getBackgroundPackage());
    }

    @Test
    public void newVersionBadgeFollowsTheStoredLatestVersion() {
        MainActivity activity = launch();
        assertEquals(View.GONE, openMenu(activity).findViewById(R.id.new_icon).getVisibility());
        activity.popupWindow.dismiss();

        // stored as version#expv; the installed build is 1.0.0 with app_update_ver 1
        PreferenceHelper.setLatestVersion(app, "1.0.0", "1");
        // The same version and build number as the installed one show no badge.
        assertEquals(View.GONE, openMenu(activity).findViewById(R.id.new_icon).getVisibility());
        activity.popupWindow.dismiss();

        // The same version with a higher build number, 2, shows the badge.
        PreferenceHelper.setLatestVersion(app, "1.0.0", "2");
        assertEquals(View.VISIBLE, openMenu(activity).findViewById(R.id.new_icon).getVisibility());
        activity.popupWindow.dismiss();

        // A higher version string shows the badge even with build number 0.
        PreferenceHelper.setLatestVersion(app, "1.1.0", "0");
        assertEquals(View.VISIBLE, openMenu(activity).findViewById(R.id.new_icon).getVisibility());
    }

    @Test
    public void dismissingThePopupClearsItsItemListeners() {
        MainActivity activity = launch();
        View menu = openMenu(activity);
        // References are taken before dismissing, because dismissal sets popupWindow to null and
        // the items could no longer be reached through it.
        View[] items = {menu.findViewById(R.id.auto_boot_item), menu.findViewById(R.id.notification_item),
                menu.findViewById(R.id.share_item), menu.findViewById(R.id.about_item)};
        activity.popupWindow.dismiss();
        assertNull(activity.popupWindow);
        for (View item : items) {
            assertFalse(item.hasOnClickListeners());
        }
        // The activity's own item fields are cleared along with the listeners.
        assertNull(activity.autoBootItem);
        assertNull(activity.aboutItem);
    }

    @Test
    public void miuiPromptShowsOnXiaomiUntilClosed() {
        // The view with raw id 0x7F0A0008 stays hidden under the default Build.MODEL.
        assertEquals(View.GONE, launch().findViewById(0x7F0A0008).getVisibility());

        // Only Build.MODEL is changed here, unlike the menu test above, which changes the
        // manufacturer.
        ShadowBuild.setModel("Mi 6");
        MainActivity activity = launch();
        View prompt = activity.findViewById(0x7F0A0008);
        assertEquals(View.VISIBLE, prompt.getVisibility());
        assertEquals(app.getText(R.string.miui_tips), ((TextView) activity.findViewById(R.id.miui_content)).getText());

        // Before any handler is registered, tapping the prompt toasts instead of opening the page.
        prompt.performClick();
        assertEquals(app.getString(R.string.no_web_browser), ShadowToast.getTextOfLatestToast());
        handleUrls("http://help.example/easyeye_miui.html");
        prompt.performClick();
        assertEquals("http://help.example/easyeye_miui.html", shadowOf(activity).getNextStartedActivity().getDataString());

        // Tapping the view with id 0x7F0A000A hides the prompt and stores that it should not show
        // again, so a fresh launch keeps it hidden.
        activity.findViewById(0x7F0A000A).performClick();
        assertEquals(View.GONE, prompt.getVisibility());
        assertFalse(PreferenceHelper.isNeedShowMiuiPrompt(app));
        assertEquals(View.GONE, launch().findViewById(0x7F0A0008).getVisibility());
    }
}
