package com.netease.protecteyes.receive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.netease.protecteyes.service.ScreenService;

/**
 * Stops the foreground-check timer while the screen is off, and starts it again when the screen
 * comes on while protection is on.
 */
public class ScreenOnAndOffReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            ScreenService.controlTimer(context, false);
        } else if (Intent.ACTION_SCREEN_ON.equals(action) && ScreenService.isProtecting()) {
            ScreenService.controlTimer(context, true);
        }
    }
}
