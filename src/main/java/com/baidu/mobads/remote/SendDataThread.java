/*
 * Sends one HTTP report on a background thread by filling the icon's data-log URL template and
 * opening a connection. Failures are only logged.
 */
package com.baidu.mobads.remote;

import com.baidu.mobads.remote.util.AdLogger;
import com.baidu.mobads.remote.util.AdUtils;

import java.net.HttpURLConnection;

class SendDataThread extends Thread {
	final TurnplateIcon icon;
	final int adType, adId;

	SendDataThread(TurnplateIcon icon, int adType, int adId) {
		super();
		this.icon = icon;
		this.adType = adType;
		this.adId = adId;
	}
	
	@Override
	public void run() {
		super.run();
		try {
			// Fills the "{type}" placeholder; for example type 35 turns "...t={type}" into
			// "...t=35".
			String reqUrl = this.icon.dataLogUrl.replace("{type}", this.adType + "");

			// Only type 36 carries an ad id; other types ignore adId.
			if (this.adType == 36) {
				reqUrl += "&adid=" + this.adId;
			}
			// Adds a query parameter whose name holds the current time in milliseconds, so every
			// request URL differs.
			reqUrl += "&b" + System.currentTimeMillis() + "=1";
			
			AdLogger.log("sendData reqUrl is:" + reqUrl);

			// Connect and read timeouts are 40 and 60 seconds.
			HttpURLConnection conn = AdUtils.openConnection(this.icon.context, reqUrl, 40000, 60000);
			conn.connect();

			AdLogger.log("sendData conn.getResponseCode() is:" + conn.getResponseCode());
			conn.disconnect();

		} catch (Exception e) {
			AdLogger.log("sendData exception:", e);
		}
	}
}
