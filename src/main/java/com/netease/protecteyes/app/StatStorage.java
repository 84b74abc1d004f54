/*
 * Persists the statistics library's session id in app preferences under the statistic_url key.
 * getSessionId returns the last id saved by onSessionIdChanged, or null when none is stored.
 */
package com.netease.protecteyes.app;

import com.netease.protecteyes.prefs.PreferenceHelper;
import com.netease.protecteyes.util.AppContextHolder;
import com.netease.stat.SessionIdListener;

class StatStorage implements SessionIdListener {
    StatStorage() {
        super();
    }

    @Override
    public String getSessionId() {
        return PreferenceHelper.getStatisticUrl(AppContextHolder.getContext());
    }

    @Override
    public void onSessionIdChanged(String sessionId) {
        PreferenceHelper.setStatisticUrl(AppContextHolder.getContext(), sessionId);
    }
}
