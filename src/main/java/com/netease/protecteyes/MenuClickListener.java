/*
 * Handles taps on the main screen's popup menu items by view id: toggling start at boot, checking
 * for a new version, opening two fixed web pages, or shutting the app down.
 */
package com.netease.protecteyes;

import android.os.Handler;
import android.view.View;

import com.netease.protecteyes.prefs.PreferenceHelper;
import com.netease.protecteyes.service.ScreenService;
import com.netease.protecteyes.update.CheckVersionService;
import com.netease.protecteyes.util.Util;
import com.netease.stat.StatisticService;
import com.netease.stat.upload.StatUploadTask;

class MenuClickListener implements View.OnClickListener {

    final MainActivity activity;

    MenuClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case ViewIds.resId25:
            // Saves the negation of the stored setting and shows the icon for the new value, so
            // the icon follows the preference rather than its own previous image.
            boolean autoBoot = PreferenceHelper.isBootAuto(this.activity);
            PreferenceHelper.setBootAuto(this.activity, !autoBoot);
            if (!autoBoot) {
                activity.toggleIcon.setImageResource(R.drawable.eyes_popupview_checkbox_select);
            } else {
                activity.toggleIcon.setImageResource(R.drawable.eyes_popupview_checkbox_normal);
            }
            break;
        case ViewIds.resId26:
            CheckVersionService.start(this.activity, true);
            break;
        case ViewIds.resId31:
            Util.openUrl(activity, "http://pages.example/special/easyeye_miui.html");
            break;
        case ViewIds.resId28:
            Util.openUrl(activity, "http://pages.example/special/easyeye_tips.html");
            break;
        // Dismisses the popup, finishes the activity, then stops screen protection and the
        // statistics workers; the kill step is queued 1000 ms later on the current thread's
        // looper, so it runs after this handler returns.
        case ViewIds.resId27:
            activity.popupWindow.dismiss();
            activity.finish();
            ScreenService.stopProtection(activity);
            StatisticService.stop();
            StatUploadTask.stopWorker();

            Handler handler = new Handler();
            handler.postDelayed(new KillAppRunnable(this), 1000);
            break;
        }
    }
}
