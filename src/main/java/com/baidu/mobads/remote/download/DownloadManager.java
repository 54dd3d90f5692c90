/*
 * Tracks one APK download per URL in static maps keyed by that URL, starts or restarts
 * DownloadTask instances, shows a progress notification for each, and records each package's state
 * through PrefsHelper. startDownload sets appContext and notificationManager (resumeAll reaches it
 * through restoreTask), and DownloadHandler and finishIfComplete rely on both. DownloadHandler
 * updates progress and calls finishIfComplete, which saves state 3, opens the installer and clears
 * every map entry for the URL. A package already saved as state 3 whose file still exists skips
 * the download and goes straight to the install prompt.
 */
package com.baidu.mobads.remote.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.baidu.mobads.remote.util.AdUtils;
import com.baidu.mobads.remote.util.AdLogger;

public class DownloadManager {
	static int downloadMode = 1;
	static Map<String, DownloadTask> tasks = new HashMap();
	static Map<String, PendingIntent> pendingIntents = new HashMap();
	static Map<String, Notification> notifications = new HashMap();
	static Map<String, Integer> progressBytes = new HashMap();
	static Map<String, Integer> notificationIds = new HashMap();
	private static Map<String, String> pkgNames = new HashMap();
	static Map<String, String> titles = new HashMap();
	private static Map<String, String> fileNames = new HashMap();
	private static Map<String, Integer> adIds = new HashMap();
	static NotificationManager notificationManager;
	/**
	 * Each new task takes the next id, so downloads running at the same time get separate
	 * notifications.
	 */
	private static int nextNotificationId = 109321;
	private static Handler handler = new DownloadHandler();
	protected static Context appContext;

	public static DownloadTask getTask(String url) {
		return tasks.get(url);
	}

	/**
	 * Restarts every saved package whose state is not 3 or 5; an entry that cannot be read is
	 * logged and skipped.
	 */
	public static void resumeAll(Context context) {
		appContext = context.getApplicationContext();
		JSONArray plist = PrefsHelper.listPending(appContext);
		for(int i = 0; i < plist.length(); i++){
			try {
				JSONObject item = (JSONObject)plist.get(i);
				restoreTask(appContext, item);
			} catch (JSONException e) {
				AdLogger.log("DonwnloaderManager", "获取json失败:" + i);
			}
		}
	}

	public static void startDownload(Context context, long contentLength,
			String url, String fileName, String title,
			String pkg, int adId, boolean autoOpen) {
		File file = new File(Environment.getExternalStorageDirectory() + "/bddownload/");
		if (!file.exists()) {
			file.mkdirs();
		}
		appContext = context.getApplicationContext();     
		if (notificationManager == null) {
			notificationManager = (NotificationManager) appContext.getSystemService("notification");
		}
		JSONObject jo = PrefsHelper.getPkgState(appContext, pkg);
		AdLogger.log("DownloaderManager jo:" + jo.toString());
		// State 3 is what finishIfComplete saves once a file is fully downloaded.
		if (jo.optInt("dl", 0) == 3) {
			file = new File(Environment.getExternalStorageDirectory() + "/bddownload/"
					+ jo.optString("name", ""));
			if (file.exists()) {
				String downloadedUrl = jo.optString("url", "");
				String downloadedFileName = Environment.getExternalStorageDirectory() + "/bddownload/"
						+ jo.optString("name", "");
				// Both branches end in the install prompt; comparing URLs only changes the log
				// message.
				if (downloadedUrl.equals(url)) {
					AdLogger.log("DownloaderManager", "检测到同创意已经下载完成,提示安装");
				} else {
					AdLogger.log("DownloaderManager", "检测到不同创意已经下载完成,提示安装");
				}
				// The install is posted to the handler as what 2 instead of being started
				// directly.
				Message m = Message.obtain();
				m.what = 2;
				m.obj = downloadedFileName;
				handler.sendMessage(m);
				return;
			}
			AdLogger.log("DownloaderManager dl = 3 ，文件存在="
					+ file.exists());
		}
		DownloadTask task = tasks.get(url);
		if (((task != null) && (task.isActive()))
				|| (jo.optString("pkg", "").equals(pkg))) {
			if (jo.optInt("dl", 0) == 1) {
				task = tasks.get(url);
				// A task updated in the last 60 seconds counts as still running: 30 s ago returns
				// here, 90 s ago stops it and drops every map entry for the URL so a new task is
				// built below.
				if (System.currentTimeMillis() - task.lastUpdateTime <= 60000L) {
					AdLogger.log("DownloaderManager", fileName
							+ " truly downloading...");
					return;
				}
				AdLogger.log("DownloaderManager", fileName
						+ " reset & reload");
				task.stop();
				tasks.remove(url);
				pendingIntents.remove(url);
				notifications.remove(url);
				progressBytes.remove(url);
				notificationManager.cancel(notificationIds.get(url));
				notificationIds.remove(url);
				pkgNames.remove(url);
				adIds.remove(url);
				titles.remove(url);
				fileNames.remove(url);
			}
		}
		task = tasks.get(url);
		Notification notification = notifications.get(url);
		PendingIntent pendingIntent = pendingIntents.get(url);
		// Only a new task gets a notification, an empty-intent PendingIntent and a fresh id; a
		// task still in the map reuses its existing entries.
		if (task == null) {
			task = new DownloadTask(url, contentLength,
					Environment.getExternalStorageDirectory() + "/bddownload/" + fileName, downloadMode,
					appContext, handler);
			tasks.put(url, task);
			notification = new Notification();
			notification.icon = android.R.drawable.stat_sys_download;
			notification.tickerText = title;
			notifications.put(url, notification);
			Intent intent = new Intent();
			pendingIntent = PendingIntent.getActivity(appContext, 0,
					intent, 0);
			notification.contentIntent = pendingIntent;
			pendingIntents.put(url, pendingIntent);
			notificationIds.put(url,
					nextNotificationId++);
			pkgNames.put(url, pkg);
			adIds.put(url, adId);
			titles.put(url, title);
			fileNames.put(url, fileName);
		}
		Toast.makeText(appContext, "正在下载", Toast.LENGTH_SHORT).show();
        DownloadProgress downloadProgress = task.getProgress();
        int progress = downloadProgress.getDownloaded();
        int fileSize  = downloadProgress.getFileSize();
        progressBytes.put(url, progress);
        AdLogger.log("DownloaderManager.开始下载"+(progress/1024/1024)+" / "+(fileSize/1024/1024)+"  fileSize="+fileSize);
        task.start();
		// State 1 is saved before the first notification, so resumeAll can find the download if
		// the process ends.
		PrefsHelper.savePkgState(context, pkg, 1, adId,url, fileName, title, contentLength);
		// The long cast keeps progress * 100 from overflowing int: 15,000,000 of 30,000,000 bytes
		// gives 1,500,000,000 / 30,000,000 = 50%, and larger files would pass int's limit.
		notification.setLatestEventInfo(appContext, title,
				"正在下载  " + (long) progress * 100 / fileSize + "%",
				pendingIntent);
		notificationManager.notify(notificationIds.get(url), notification);
		AdLogger.log("DownloaderManager testIsDownloaded:" + url + " : "
					+ progress + " / " + task.totalSize);
		// A file whose progress already matches its size finishes at once.
		finishIfComplete(progress, task, url);
	}

	/**
	 * Only entries with non-empty url, name, title and pkg and an adid other than -1 are
	 * restarted; -1 is passed as the length for an unknown size, and autoOpen is false.
	 */
	private static void restoreTask(Context context,
			JSONObject json) {
		String url = json.optString("url", "");
		String name = json.optString("name", "");
		String title = json.optString("title", "");
		String pkg = json.optString("pkg", "");
		int adId = json.optInt("adid", -1);
		if (!url.equals("")) {
		    if (!name.equals("")) {
		        if (!title.equals("")) {
		            if (!pkg.equals("")) {
		                if (adId != -1) {
		                	startDownload(appContext, -1L, url, name, title, pkg,adId, false);
		                }
		            }
		        }
		    }
		}
	}

	static void finishIfComplete(int progress, DownloadTask task, String url) {
		// Progress within one byte of the total counts as complete: with a total of 1000, 999 or
		// 1001 finishes, 998 does not.
		if (Math.abs(progress - task.totalSize) < 2) {
			AdLogger.log("下载完成:" + task.filePath + task.totalSize+" "+ progress);
			// The saved contentLength is read back so that writing state 3 passes along the size
			// recorded earlier.
			JSONObject state = PrefsHelper.getPkgState(appContext, pkgNames.get(url));
			long contentLength = state.optLong("contentLength", -1L);
			PrefsHelper.savePkgState(appContext, pkgNames.get(url), 3, adIds.get(url), url, fileNames.get(url), titles.get(url), contentLength);
			AdLogger.log("DownloaderManager 开启监控");
			AdUtils.invokeRemoteMethod(appContext, "com.baidu.mobads.patch.ExtraQuery", "initMonitor", "{activity}|||{}");    
			installApk(task.filePath);
			// The task is finished and stopped while still in the map, before its entries are
			// removed.
			tasks.get(url).finish(url);
			tasks.get(url).stop();
			tasks.remove(url);
			pendingIntents.remove(url);
			notificationManager.cancel(notificationIds.get(url));
			notifications.remove(url);
			progressBytes.remove(url);
			pkgNames.remove(url);
			adIds.remove(url);
			titles.remove(url);
			fileNames.remove(url);
		}
	}

	/**
	 * True while any tracked URL maps to this package; entries leave the map on completion or on a
	 * stale reset.
	 */
	public static boolean isDownloading(String pkg) {
		Iterator iterator = pkgNames.values().iterator();
		boolean bool;
		do{
			if (!iterator.hasNext()) {
				bool = false;
				return bool;
			}
		}while(!((String) iterator.next()).equals(pkg));
		bool = true;
		return bool;
	}

	/**
	 * Opens the package installer through ACTION_VIEW with the APK MIME type;
	 * FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application context, not
	 * an activity.
	 */
	static void installApk(String filePath) {
		Uri uri = Uri.fromFile(new File(filePath));
		Intent intent = new Intent("android.intent.action.VIEW");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		appContext.startActivity(intent);
	}
}
