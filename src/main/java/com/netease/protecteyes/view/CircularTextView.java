/*
 * A TextView that paints a rounded-rectangle background fill and a 2-pixel border behind its text.
 * Both colors come from ColorStateLists, read from styled attributes or passed to the setters. The
 * currently resolved colors are cached in int fields. drawableStateChanged and the setters refresh
 * those caches and invalidate only when a color actually changes, and onDraw just paints the
 * cached values.
 */
package com.netease.protecteyes.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.netease.protecteyes.StyleableIds;

public class CircularTextView extends TextView {

    private ColorStateList bgColor;
    private ColorStateList borderColor;
    private int bgColorValue;
    private int borderColorValue;
    private int radius;
    private TextPaint fillPaint;
    private TextPaint strokePaint;
    private RectF rect;

    public CircularTextView(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public CircularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public CircularTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    /**
     * The styled array is recycled in finally, even if a lookup throws. The cached ints start from
     * each list's default color, not from the view's current state.
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray a = null;
        try {
            a = context.obtainStyledAttributes(attrs, StyleableIds.CircularTextView);

            bgColor = a.getColorStateList(0);
            borderColor = a.getColorStateList(1);
            radius = a.getDimensionPixelSize(2, 0);
        } finally {
            if (a != null) {
                a.recycle();
            }
        }

        fillPaint = new TextPaint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        if (bgColor != null) {
            bgColorValue = bgColor.getDefaultColor();
        }

        strokePaint = new TextPaint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(2);
        if (borderColor != null) {
            borderColorValue = borderColor.getDefaultColor();
        }

        rect = new RectF();
    }

    public void setBgColor(int color) {
        bgColor = ColorStateList.valueOf(color);
        updateBgColor();
    }

    public void setBgColor(ColorStateList color) {
        if (color != null) {
            bgColor = color;
            updateBgColor();
        }
    }

    /**
     * Border setters mirror the background setters. The int overload wraps the color in a
     * single-color list, and the list overload ignores null.
     */
    public void setBordColor(int color) {
        borderColor = ColorStateList.valueOf(color);
        updateBorderColor();
    }

    public void setBordColor(ColorStateList color) {
        if (color != null) {
            borderColor = color;
            updateBorderColor();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int w = getWidth();
        final int h = getHeight();
        // Without an explicit radius, the corners use half the height, which gives a pill shape: h
        // = 40 gives r = 20.
        float r = h / 2.0f;
        if (radius > 0) {
            r = radius;
        }
        // Insetting by 2 pixels keeps the stroke, which is centred on the rect edge, from being
        // clipped at the view bounds.
        rect.set(2, 2, w - 2, h - 2);

        if (bgColor != null) {
            fillPaint.setColor(bgColorValue);
            canvas.drawRoundRect(rect, r, r, fillPaint);
        }

        if (borderColor != null) {
            strokePaint.setColor(borderColorValue);
            canvas.drawRoundRect(rect, r, r, strokePaint);
        }

        // Calling super last paints the text on top of the fill and border.
        super.onDraw(canvas);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Only stateful lists are re-resolved here, since a single-color list gives the same color
        // in every state.
        if ((bgColor != null) && bgColor.isStateful()) {
            updateBgColor();
        }

        if ((borderColor != null) && borderColor.isStateful()) {
            updateBorderColor();
        }
    }

    private void updateBgColor() {
        // If no state in the list matches, the color falls back to 0, which is fully transparent.
        int newColor = bgColor.getColorForState(getDrawableState(), 0);
        if (bgColorValue != newColor) {
            bgColorValue = newColor;
            invalidate();
        }
    }

    private void updateBorderColor() {
        int newColor = borderColor.getColorForState(getDrawableState(), 0);
        if (borderColorValue != newColor) {
            borderColorValue = newColor;
            invalidate();
        }
    }
}
