/*
 * Dialog button handler that closes PRISActivityUpdate, whichever button was pressed.
 */
package com.netease.protecteyes;

import android.content.DialogInterface;

class UpdateExitListener implements DialogInterface.OnClickListener {

    final PRISActivityUpdate activity;

    UpdateExitListener(PRISActivityUpdate activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
