/*
 * Keeps the brightness slider, the saved setting and the screen overlay in step: every progress
 * change is stored and applied at once, while touch start and stop do nothing.
 */
package com.netease.protecteyes;

import android.widget.SeekBar;

import com.netease.protecteyes.prefs.PreferenceHelper;
import com.netease.protecteyes.service.ScreenService;

class BrightnessSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    final MainActivity activity;

    BrightnessSeekBarListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        // Runs whether or not fromUser is set, so slider changes made from code are saved too.
        PreferenceHelper.setProgress(activity, progress);

        ScreenService.setOverlayLevel(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

}
