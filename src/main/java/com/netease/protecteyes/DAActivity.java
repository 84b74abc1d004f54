/*
 * Title-less activity that only runs BaseActivity's tracker setup and resume, then finishes itself
 * in onResume. Its launch helper adds FLAG_ACTIVITY_NEW_TASK so that a non-activity context can
 * start it.
 */
package com.netease.protecteyes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

public class DAActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        finish();
    }

    public static void launch(Context context) {
        Intent intent = new Intent(context, DAActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
