/*
 * Refreshes NetworkUtil's cached connected flag and network type on every broadcast, whatever its
 * action.
 */
package com.netease.protecteyes.receive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.netease.protecteyes.util.NetworkUtil;

/**
 * Refreshes the network state that NetworkUtil reports.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkUtil.updateNetworkState(context);
    }
}
