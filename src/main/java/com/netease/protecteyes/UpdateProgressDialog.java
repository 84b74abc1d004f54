/*
 * Progress dialog for PRISActivityUpdate that treats releasing the back key during a download as a
 * cancel request.
 */
package com.netease.protecteyes;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.KeyEvent;

import com.netease.log.Logger;

class UpdateProgressDialog extends ProgressDialog {

    final PRISActivityUpdate updateActivity;

    UpdateProgressDialog(PRISActivityUpdate updateActivity, Context context) {
        super(context);
        this.updateActivity = updateActivity;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (PRISActivityUpdate.DEBUG) {
            Logger.debug(PRISActivityUpdate.LOG_TAG, "onKeyUp called, isStartUpdate == " + this.updateActivity.downloading + ", keyCode == "
                    + keyCode);
        }

        // Only while downloading: code 4 makes UpdateHandler call onDownloadFailed and the bar is
        // reset; the key event still goes to the superclass either way.
        if (this.updateActivity.downloading && KeyEvent.KEYCODE_BACK == keyCode) {
            if (PRISActivityUpdate.DEBUG) {
                Logger.debug(PRISActivityUpdate.LOG_TAG, "enter dismiss dialog paragraph");
            }

            this.updateActivity.handler.sendEmptyMessage(4);
            setProgress(0);
        }

        return super.onKeyUp(keyCode, event);
    }

}
