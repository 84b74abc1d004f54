/*
 * Starts protection when the boot-completed broadcast arrives and the stored auto-start preference
 * is on.
 */
package com.netease.protecteyes.receive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.netease.protecteyes.prefs.PreferenceHelper;
import com.netease.protecteyes.service.ScreenService;

/**
 * Starts protection at boot when the menu's auto-start toggle is on.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is checked first, so other broadcasts never cause a preference read.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && PreferenceHelper.isBootAuto(context)) {
            ScreenService.startProtection(context, true);
        }
    }
}
