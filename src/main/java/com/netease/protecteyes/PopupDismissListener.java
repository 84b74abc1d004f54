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
        if (activity.menuButton != null) {
            activity.menuButton.setOnClickListener(null);
            activity.menuButton = null;
        }
        if (activity.settingsButton != null) {
            activity.settingsButton.setOnClickListener(null);
            activity.settingsButton = null;
        }
        if (activity.helpButton != null) {
            activity.helpButton.setOnClickListener(null);
            activity.helpButton = null;
        }
        if (activity.updateButton != null) {
            activity.updateButton.setOnClickListener(null);
            activity.updateButton = null;
        }
        if (activity.exitButton != null) {
            activity.exitButton.setOnClickListener(null);
            activity.exitButton = null;
        }
    }

}
