/*
 * Runs on the service's timer and steers the overlay by the top activity: it asks to hide it while
 * the package installer is in front and to show it otherwise, through requests the service honours
 * only while protection is on.
 */
package com.netease.protecteyes.service;

import android.content.Context;

import java.util.TimerTask;

class ForegroundCheckTask extends TimerTask {
	final ScreenService service;
	Context context;

	public ForegroundCheckTask(ScreenService service, Context context) {
		super();
		this.service = service;
		this.context = context;
	}

	@Override
	public void run() {
		String topActivityName = null;
		// If the lookup throws, the name stays null and this tick does nothing.
		try {
			topActivityName = service.getTopActivityName(context);

		} catch (Exception e) {
			e.printStackTrace();
		}
		if (topActivityName != null) {

			// 如果当前应用是安装界面就取消
			if (topActivityName.contains("PackageInstallerActivity")) {
				if (ScreenService.isOverlayActive()) {
					ScreenService.startFromCheck(context, false);
				}

				return;
			}
			if (!ScreenService.isOverlayActive()) {
				ScreenService.startFromCheck(context, true);
			}
		}
	}
}
