/*
 * Receiver for the repeating alarm that StatisticService.scheduleHeartbeat targets; on each
 * broadcast it asks StatHelper to send a heartbeat unless Util.isSameDay returns true for the
 * context.
 */
package com.netease.stat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.netease.protecteyes.app.StatHelper;
import com.netease.protecteyes.util.Util;

public class HeartBeatAlarm extends BroadcastReceiver {

    /*
     * (non-Javadoc)
     *
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
     * android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Skipped when a heartbeat was already sent today.
        if (!Util.isSameDay(context)) {
            StatHelper.sendHeartbeat();
        }
    }

}
