/*
 * Checks the already saved package at packagePath against the md5 from the update extras: a match
 * posts resId03, which UpdateHandler answers with a toast and an install, and a mismatch posts -1,
 * which goes to onUpdate.
 */
package com.netease.protecteyes;

import com.netease.log.Logger;

class Md5CheckRunnable implements Runnable {

    final PRISActivityUpdate activity;

    Md5CheckRunnable(PRISActivityUpdate activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        String md5 = activity.updateExtras.getString("md5");
        if (activity.checkMd5(activity.packagePath, md5)) {
            if (PRISActivityUpdate.DEBUG) {
                Logger.debug(PRISActivityUpdate.LOG_TAG, "new package already exists and has correct md5 value, no need to download again.");
            }

            activity.handler.sendEmptyMessage(SizeIds.resId03);
        } else {
            activity.handler.sendEmptyMessage(-1);
        }
    }
}
