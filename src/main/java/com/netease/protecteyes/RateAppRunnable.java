package com.netease.protecteyes;

import com.netease.protecteyes.app.ProcessKiller;

class RateAppRunnable implements Runnable {

    final MenuClickListener owner;

    RateAppRunnable(MenuClickListener activity) {
        owner = activity;
    }

    @Override
    public void run() {
        ProcessKiller.killBackgroundApp(
                owner.activity,
                owner.activity.getPackageName());
    }

}
