/*
 * Runnable that, when run, has ProcessKiller kill background processes of the listener activity's
 * own package.
 */
package com.netease.protecteyes;

import com.netease.protecteyes.app.ProcessKiller;

class KillAppRunnable implements Runnable {

    final MenuClickListener owner;

    KillAppRunnable(MenuClickListener listener) {
        owner = listener;
    }

    @Override
    public void run() {
        ProcessKiller.killBackgroundApp(
                owner.activity,
                owner.activity.getPackageName());
    }

}
