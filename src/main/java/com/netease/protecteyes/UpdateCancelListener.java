/*
 * Dialog button handler that reports the download as failed through onDownloadFailed and resets
 * the progress bar to zero.
 */
package com.netease.protecteyes;

import android.content.DialogInterface;

class UpdateCancelListener implements DialogInterface.OnClickListener {

    final PRISActivityUpdate activity;

    UpdateCancelListener(PRISActivityUpdate activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.onDownloadFailed();
        activity.progressDialog.setProgress(0);
    }
}
