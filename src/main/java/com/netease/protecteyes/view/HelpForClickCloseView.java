/*
 * A plain View that passes each ACTION_DOWN touch to an optional OnTouchDownListener and keeps the
 * normal View touch handling.
 */
package com.netease.protecteyes.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class HelpForClickCloseView extends View {

    public HelpForClickCloseView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the listener notified when the view is touched down.
     *
     * @param listener
     */
    public void setOnTouchDownListener(final OnTouchDownListener listener) {
        this.listener = listener;
    }

    OnTouchDownListener listener;

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && listener != null) {
            listener.onTouchDown();
        }
        // The listener only sees the down event and cannot consume it; the return value still
        // comes from View's own handling, so clicks work as usual.
        return super.onTouchEvent(event);
    }
}
