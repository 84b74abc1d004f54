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
        if (activity.itemOne != null) {
            activity.itemOne.setOnClickListener(null);
            activity.itemOne = null;
        }
        if (activity.itemTwo != null) {
            activity.itemTwo.setOnClickListener(null);
            activity.itemTwo = null;
        }
        if (activity.itemThree != null) {
            activity.itemThree.setOnClickListener(null);
            activity.itemThree = null;
        }
        if (activity.itemFour != null) {
            activity.itemFour.setOnClickListener(null);
            activity.itemFour = null;
        }
        if (activity.itemFive != null) {
            activity.itemFive.setOnClickListener(null);
            activity.itemFive = null;
        }
    }

}
