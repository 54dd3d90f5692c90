/*
 * Handles a dialog button press by starting either a download or a landing page for the ad, chosen
 * by its launch type.
 */
package com.baidu.mobads.remote;

import android.content.DialogInterface;

import com.baidu.mobads.remote.util.AdLogger;

class DownloadClickListener implements android.content.DialogInterface.OnClickListener {
	final TurnplateDialog dialog;
	final TurnplateIcon.Ad ad;
	
	DownloadClickListener(TurnplateDialog dialog, TurnplateIcon.Ad ad) {
		this.dialog = dialog;
		this.ad = ad;
	}
	
	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		// Only ads whose act equals the DL launch value download; every other act value opens the
		// landing page with the same JSON.
		if (ad.act == LaunchType.DL.getValue())
			dialog.startDownload(ad.json);
		else
			dialog.startLP(ad.json);
		AdLogger.log(new Object[]{"test", "download start"});
	}
}
