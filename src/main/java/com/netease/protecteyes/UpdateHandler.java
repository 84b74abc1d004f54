/*
 * Runs on the handler's looper and turns the codes posted by DownloadThread, Md5CheckRunnable and
 * the progress dialog into calls on PRISActivityUpdate. Success codes chain into code 0, which
 * installs, and failure codes show the failure view. Codes 2, 3 and 5 drive progress, with code 5
 * creating the ProgressInfo that codes 2 and 3 use in update mode.
 */
package com.netease.protecteyes;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.netease.protecteyes.update.ProgressInfo;
import com.netease.protecteyes.util.ToastUtil;

class UpdateHandler extends Handler {

    final PRISActivityUpdate activity;

    /**
     * Holds the last install message queued by a success code.
     */
    private Message pendingMessage = null;

    UpdateHandler(PRISActivityUpdate activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 0:
            activity.installPackage();
            break;
        case SizeIds.resId09:
        case SizeIds.resId03:
            ToastUtil.showToast(activity, msg.what, Toast.LENGTH_LONG);
            // The install runs as a separate message after this one returns, not inline.
            pendingMessage = obtainMessage(0);
            sendMessage(pendingMessage);
            break;
        case SizeIds.resId08:
            // A positive arg1 is DownloadThread's resume offset, so the partial package is deleted
            // before the failure view appears.
            if (msg.arg1 > 0) {
                activity.deletePackage();
            }
            activity.showDownloadFailedView(msg.what);
            break;
        case SizeIds.resId42:
        case SizeIds.resId39:
        case SizeIds.resId43:
        case SizeIds.resId07:
        case SizeIds.resId30:
            activity.showDownloadFailedView(msg.what);
            break;
        case 1:
            activity.showDownloadView();
            break;
        case 2:
            if (PRISActivityUpdate.updating) {
                if (activity.progressInfo != null) {
                    activity.progressInfo.setProgress(msg.arg1);
                    activity.progressInfo.setTotal(msg.arg2);
                    activity.showNotification(activity.progressInfo);
                }
            } else {
                activity.setDownloadProgressText(msg.arg1);
            }

            break;
        case 3:
            if (PRISActivityUpdate.updating) {
                // Relies on progressInfo being set: in update mode DownloadThread posts code 5
                // first, and the notification id is its timestamp cast to int.
                activity.notificationManager.cancel((int) activity.progressInfo.getTimestamp());
            }
            break;
        case 5:
            if (activity.progressInfo != null) {
                activity.progressInfo = null;
            }
            activity.progressInfo = new ProgressInfo(System.currentTimeMillis(), activity.packageName, 0, 0);
            break;
        case SizeIds.resId44:
            activity.updateDialogMessage(msg.what);
            break;
        case -1:
            activity.onUpdate();
            break;
        case 4:
            activity.onDownloadFailed();
            break;
        }
    }
}
