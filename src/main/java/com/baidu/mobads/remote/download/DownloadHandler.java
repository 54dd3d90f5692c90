/*
 * Turns messages from download tasks into notification progress updates or an install prompt,
 * reading and writing the static per-URL maps that DownloadManager keeps for each download.
 */
package com.baidu.mobads.remote.download;

import android.app.Notification;
import android.app.PendingIntent;
import android.os.Handler;
import android.os.Message;

final class DownloadHandler extends Handler{

	@Override
	public void handleMessage(Message msg) {
		// what 1: progress update for a download, what 2: install a finished file
		if (msg.what == 1) {
			String url = (String) msg.obj;
			DownloadTask dt = DownloadManager.tasks.get(url);
			dt.lastUpdateTime = System.currentTimeMillis();
			// msg.arg1 is added to the running byte total for this URL; the stored total only
			// changes when the file size is known.
			int progress = DownloadManager.progressBytes.get(url) + msg.arg1;
			Notification n = DownloadManager.notifications.get(url);
			PendingIntent pi = DownloadManager.pendingIntents.get(url);
			if (dt.totalSize > 0) {
				n.setLatestEventInfo(DownloadManager.appContext, DownloadManager.titles.get(url),
										"正在下载 " + progress / (dt.totalSize / 100) + "%", pi);
				DownloadManager.progressBytes.put(url, progress);
				DownloadManager.notificationManager.notify(DownloadManager.notificationIds.get(url), n);
			}
			DownloadManager.finishIfComplete(progress, dt, url);
		}else if (msg.what == 2) {
			String filePath = (String) msg.obj;
			DownloadManager.installApk(filePath);
		}
	}
}
