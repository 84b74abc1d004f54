/*
 * Owns one full-screen system overlay window that takes no focus or touches and tints the screen
 * with its background colour. addOverlay must run first: it creates and attaches the view and sets
 * added and visible. After that, showOverlay and hideOverlay toggle the view's visibility without
 * detaching it, and setLevel recolours it. removeOverlay detaches the view and drops the window
 * manager, so a later addOverlay builds a fresh one.
 */
package com.netease.protecteyes.service;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

public class ScreenOverlay {
	Context context;
	WindowManager windowManager;
	View overlayView;
	boolean added = false;
	boolean visible = false;

	public ScreenOverlay(Context context) {
		super();
		this.context = context;
	}

	/**
	 * Interpolates each ARGB channel linearly from the category's first endpoint at progress 0 to
	 * its second at progress 80, and unknown categories use the same endpoints as category 0. For
	 * category 0 at progress 40 the factor is 0.5, giving alpha 90, red 105, green 95 and blue 30.
	 */
	public int computeColor(int progress, int colorCat) {
		int x, tx;
		float a1, r1, g1, b1, a2, r2, g2, b2;

		x = progress;
		tx = 80;

		switch (colorCat) {
		case 0:
			a1 = 0;
			r1 = 200;
			g1 = 180;
			b1 = 60;
			a2 = 180;
			r2 = 10;
			g2 = 10;
			b2 = 0;
			break;

		case 1:
			a1 = 0;
			a2 = 180;
			r1 = 180;
			g1 = 180;
			b2 = 0;
			r2 = 90;
			g2 = 90;
			b1 = 0;
			break;

		case 2:
			a1 = 0;
			a2 = 120;
			r1 = 120;
			g1 = 120;
			b2 = 0;
			r2 = 90;
			g2 = 10;
			b1 = 10;
			break;

		case 3:
			a1 = 0;
			a2 = 0;
			r1 = 120;
			g1 = 0;
			b2 = 0;
			r2 = 0;
			g2 = 0;
			b1 = 0;
			break;

		case 4:
			a1 = 0;
			a2 = 200;
			r1 = 50;
			g1 = 50;
			b2 = 0;
			r2 = 0;
			g2 = 0;
			b1 = 0;
			break;

		default:
			a1 = 0;
			r1 = 200;
			g1 = 180;
			b1 = 60;
			a2 = 180;
			r2 = 10;
			b2 = 0;
			g2 = 10;
			break;
		}

		double a, r, g, b;
		a = a1 + (x / (double) tx) * (a2 - a1);
		r = r1 + (x / (double) tx) * (r2 - r1);
		g = g1 + (x / (double) tx) * (g2 - g1);
		b = b1 + (x / (double) tx) * (b2 - b1);

		return Color.argb((int) a, (int) r, (int) g, (int) b);
	}

	public void addOverlay() {
		// A null window manager doubles as the not-yet-added marker, so repeat calls never attach
		// a second view.
		if (windowManager == null) {
			windowManager = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);

			overlayView = new View(context);

			// 为view设置LayoutParams
			android.view.WindowManager.LayoutParams params = new android.view.WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
							| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
							| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
							| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
							| WindowManager.LayoutParams.FLAG_FULLSCREEN
							| WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					PixelFormat.TRANSLUCENT);

			
				// The overscan flag is added only on SDK 18 and up, and the translucent status and
				// navigation flags only on SDK 19 and up, where those constants exist.
				int sdk = Build.VERSION.SDK_INT;
				if (sdk >= 18) {
					params.flags = params.flags
							| WindowManager.LayoutParams.FLAG_LAYOUT_IN_OVERSCAN;
				}
				if (sdk >= 19) {
					params.flags = params.flags
							| WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
							| WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
				}
			

			windowManager.addView(overlayView, params);
			added = true;
			visible = true;
		}
	}

	public void setLevel(int progress) {
		// Recolours only while attached and visible, always with category 0, so a level set while
		// hidden is not kept.
		if (added && visible) {
			overlayView.setBackgroundColor(computeColor(progress, 0));
		}
	}

	public void removeOverlay() {
		if (windowManager != null && added) {
			windowManager.removeView(overlayView);
			windowManager = null;
			overlayView = null;
		}

		// The flags are cleared even when nothing was attached, which leaves the object ready for
		// addOverlay.
		added = false;
		visible = false;
	}

	public void showOverlay() {
		if (added && !visible) {
			overlayView.setVisibility(View.VISIBLE);
			visible = true;
		}
	}

	public void hideOverlay() {
		if (added) {
			overlayView.setVisibility(View.INVISIBLE);
			visible = false;
		}
	}

	public boolean isShowing() {
		return added && visible;
	}
}
