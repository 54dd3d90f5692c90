package com.baidu.mobads.remote.download;

import android.app.Notification;
import android.app.PendingIntent;
import android.os.Handler;
import android.os.Message;

final class DownloadHandler extends Handler{

	@Override
	public void handleMessage(Message paramMessage) {
		// what 1: progress update for a download, what 2: install a finished file
		if (paramMessage.what == 1) {
			String str2 = (String) paramMessage.obj;
			DownloadTask dt = (DownloadTask) DownloadManager.tasks.get(str2);
			dt.lastUpdateTime = System.currentTimeMillis();
			int progress = ((Integer) DownloadManager.progressBytes.get(str2)).intValue() + paramMessage.arg1;
			Notification n = (Notification) DownloadManager.notifications.get(str2);
			PendingIntent pi = (PendingIntent) DownloadManager.pendingIntents.get(str2);
			if (dt.totalSize > 0) {
				n.setLatestEventInfo(DownloadManager.appContext, (CharSequence) DownloadManager.titles.get(str2),
										"正在下载 " + progress / (dt.totalSize / 100) + "%", pi);
				DownloadManager.progressBytes.put(str2, Integer.valueOf(progress));
				DownloadManager.notificationManager.notify(((Integer) DownloadManager.notificationIds.get(str2)).intValue(), n);
			}
			DownloadManager.finishIfComplete(progress, dt, str2);
		}else if (paramMessage.what == 2) {
			String str1 = (String) paramMessage.obj;
			DownloadManager.installApk(str1);
		}
	}
}
