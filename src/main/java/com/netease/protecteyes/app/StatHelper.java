/*
 * Static wrapper around StatisticService, gated by FeatureFlags.ENABLED. initStats configures the
 * service once per process with a StatStorage session store. sendHeartbeat reports a real-time
 * heartbeat event, and flushStats shuts the service down.
 */
package com.netease.protecteyes.app;

import android.content.Context;

import com.netease.protecteyes.util.AppContextHolder;
import com.netease.protecteyes.util.Util;
import com.netease.stat.StatisticService;

public class StatHelper {
    private static final boolean ENABLED = FeatureFlags.ENABLED;

    private static boolean initialized = false;

    private static final String HEARTBEAT_EVENT = "heartbeat";

    public static void flushStats() {
        if (ENABLED) {
            StatisticService.shutdown();
        }
    }

    public static void initStats(Context context) {
        if (ENABLED) {
            // The initialized flag turns every call after the first into a no-op.
            if (!initialized) {
                initialized = true;
                String appVersion = Util.getAppVersionName(AppContextHolder.getContext());
                // A missing version name is passed to the service as an empty string.
                if (appVersion == null) {
                    appVersion = "";
                }
                StatisticService.init(context, new StatStorage(), appVersion, null, null, "easyeye");
            }
        }
    }

    public static void sendHeartbeat() {
        if (ENABLED) {
            StatisticService.reportRecordRealTime(HEARTBEAT_EVENT, null, 0L, true);
        }
    }

}
