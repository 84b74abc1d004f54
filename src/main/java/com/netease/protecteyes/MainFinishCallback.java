/*
 * Closes MainActivity as soon as the touch-down callback fires, with no check of where or what was
 * touched.
 */
package com.netease.protecteyes;

import com.netease.protecteyes.view.OnTouchDownListener;

class MainFinishCallback implements OnTouchDownListener {

    final MainActivity activity;

    MainFinishCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTouchDown() {
        activity.finish();
    }

}
