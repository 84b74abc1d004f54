/*
 * When the popup menu closes, drops MainActivity's reference to it and to each menu item view,
 * first removing that item's click listener. Each item is null-checked, so an item that was never
 * assigned is skipped, and a second dismiss finds nothing left to clear.
 */
package com.netease.protecteyes;

import android.widget.PopupWindow;

class PopupDismissListener implements PopupWindow.OnDismissListener {

    final MainActivity activity;

    PopupDismissListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss() {
        activity.popupWindow = null;
        if (activity.autoBootItem != null) {
            activity.autoBootItem.setOnClickListener(null);
            activity.autoBootItem = null;
        }
        if (activity.notificationItem != null) {
            activity.notificationItem.setOnClickListener(null);
            activity.notificationItem = null;
        }
        if (activity.miuiMenuItem != null) {
            activity.miuiMenuItem.setOnClickListener(null);
            activity.miuiMenuItem = null;
        }
        if (activity.shareItem != null) {
            activity.shareItem.setOnClickListener(null);
            activity.shareItem = null;
        }
        if (activity.aboutItem != null) {
            activity.aboutItem.setOnClickListener(null);
            activity.aboutItem = null;
        }
    }

}
