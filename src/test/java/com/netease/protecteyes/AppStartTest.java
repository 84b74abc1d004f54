/*
 * Checks a cold start with no stored preference: the seek bar shows level 40, and once Host runs
 * the requested services, ScreenService exists and its overlay is active.
 */
package com.netease.protecteyes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.netease.protecteyes.service.ScreenService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Host host = new Host();

    @After
    public void stopServices() {
        host.shutdown();
    }

    @Test
    public void startShowsDefaultLevelAndTurnsProtectionOn() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity only records its service start, so without this call host.get would return
        // null.
        host.runServices();

        assertEquals(40, activity.brightnessSeekBar.getProgress());
        assertTrue(host.get(ScreenService.class) != null);
        assertTrue(ScreenService.isOverlayActive());
    }
}
