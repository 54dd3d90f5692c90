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
	private static int nextNotificationId = 109321;
	private static Handler handler = new DownloadHandler();
	protected static Context appContext;

	public static DownloadTask getTask(String paramString) {
		DownloadTask localDownloadTask = tasks.get(paramString);
		return localDownloadTask;
	}

	public static void resumeAll(Context paramContext) {
		appContext = paramContext.getApplicationContext();
		JSONArray plist = PrefsHelper.listPending(appContext);
		for(int i = 0; i < plist.length(); i++){
			try {
				JSONObject item = (JSONObject)plist.get(i);
				restoreTask(appContext, item);
			} catch (JSONException e) {
				AdLogger.log(new Object[]{"DonwnloaderManager", "获取json失败:" + i});
			}
		}
	}

	public static void startDownload(Context paramContext, long paramLong,
			String paramString1, String paramString2, String paramString3,
			String paramString4, int paramInt, boolean paramBoolean) {
		File localFile1 = new File(Environment.getExternalStorageDirectory() + "/bddownload/");
		if (!localFile1.exists()) {
			localFile1.mkdirs();
		}
		appContext = paramContext.getApplicationContext();     
		if (notificationManager == null) {
			notificationManager = (NotificationManager) appContext.getSystemService("notification");
		}
		JSONObject jo = PrefsHelper.getPkgState(appContext, paramString4);
		AdLogger.log("DownloaderManager jo:" + jo.toString());
		if (jo.optInt("dl", 0) == 3) {
			localFile1 = new File(Environment.getExternalStorageDirectory() + "/bddownload/"
					+ jo.optString("name", ""));
			if (localFile1.exists()) {
				String downloadedUrl = jo.optString("url", "");
				String downloadedFileName = Environment.getExternalStorageDirectory() + "/bddownload/"
						+ jo.optString("name", "");
				if (downloadedUrl.equals(paramString1)) {
					AdLogger.log(new Object[]{"DownloaderManager", "检测到同创意已经下载完成,提示安装"});
				} else {
					AdLogger.log(new Object[]{"DownloaderManager", "检测到不同创意已经下载完成,提示安装"});
				}
				Message m = Message.obtain();
				m.what = 2;
				m.obj = downloadedFileName;
				handler.sendMessage(m);
				return;
			}
			AdLogger.log("DownloaderManager dl = 3 ，文件存在="
					+ localFile1.exists());
		}
		DownloadTask localDownloadTask = tasks.get(paramString1);
		if (((localDownloadTask != null) && (localDownloadTask.isActive()))
				|| (jo.optString("pkg", "").equals(paramString4))) {
			if (jo.optInt("dl", 0) == 1) {
				localDownloadTask = tasks.get(paramString1);
				if (System.currentTimeMillis() - localDownloadTask.lastUpdateTime <= 60000L) {
					AdLogger.log(new Object[]{"DownloaderManager", paramString2
							+ " truly downloading..."});
					return;
				}
				AdLogger.log(new Object[]{"DownloaderManager", paramString2
						+ " reset & reload"});
				localDownloadTask.stop();
				tasks.remove(paramString1);
				pendingIntents.remove(paramString1);
				notifications.remove(paramString1);
				progressBytes.remove(paramString1);
				notificationManager.cancel(notificationIds.get(paramString1));
				notificationIds.remove(paramString1);
				pkgNames.remove(paramString1);
				adIds.remove(paramString1);
				titles.remove(paramString1);
				fileNames.remove(paramString1);
			}
		}
		localDownloadTask = tasks.get(paramString1);
		Notification localNotification = notifications.get(paramString1);
		PendingIntent localPendingIntent = pendingIntents.get(paramString1);
		if (localDownloadTask == null) {
			localDownloadTask = new DownloadTask(paramString1, paramLong,
					Environment.getExternalStorageDirectory() + "/bddownload/" + paramString2, downloadMode,
					appContext, handler);
			tasks.put(paramString1, localDownloadTask);
			localNotification = new Notification();
			localNotification.icon = android.R.drawable.stat_sys_download;
			localNotification.tickerText = paramString3;
			notifications.put(paramString1, localNotification);
			Intent localIntent = new Intent();
			localPendingIntent = PendingIntent.getActivity(appContext, 0,
					localIntent, 0);
			localNotification.contentIntent = localPendingIntent;
			pendingIntents.put(paramString1, localPendingIntent);
			notificationIds.put(paramString1,
					Integer.valueOf(nextNotificationId++));
			pkgNames.put(paramString1, paramString4);
			adIds.put(paramString1, paramInt);
			titles.put(paramString1, paramString3);
			fileNames.put(paramString1, paramString2);
		}
		Toast.makeText(appContext, "正在下载", Toast.LENGTH_SHORT).show();
        DownloadProgress localDownloadProgress = localDownloadTask.getProgress();
        int progress = localDownloadProgress.getDownloaded();
        int fileSize  = localDownloadProgress.getFileSize();
        progressBytes.put(paramString1, progress);
        AdLogger.log("DownloaderManager.开始下载"+(progress/1024/1024)+" / "+(fileSize/1024/1024)+"  fileSize="+fileSize);
        localDownloadTask.start();
		PrefsHelper.savePkgState(paramContext, paramString4, 1, paramInt,paramString1, paramString2, paramString3, paramLong);
		localNotification.setLatestEventInfo(appContext, paramString3,
				"正在下载  " + (long) progress * 100 / fileSize + "%",
				localPendingIntent);
		notificationManager.notify(((Integer) notificationIds.get(paramString1)).intValue(), localNotification);
		AdLogger.log("DownloaderManager testIsDownloaded:" + paramString1 + " : "
					+ progress + " / " + localDownloadTask.totalSize);
		finishIfComplete(progress, localDownloadTask, paramString1);
	}

	private static void restoreTask(Context paramContext,
			JSONObject paramJSONObject) {
		String str1 = paramJSONObject.optString("url", "");
		String str2 = paramJSONObject.optString("name", "");
		String str3 = paramJSONObject.optString("title", "");
		String str4 = paramJSONObject.optString("pkg", "");
		int i = paramJSONObject.optInt("adid", -1);
		if (!str1.equals("")) {
		    if (!str2.equals("")) {
		        if (!str3.equals("")) {
		            if (!str4.equals("")) {
		                if (i != -1) {
		                	startDownload(appContext, -1L, str1, str2, str3, str4,i, false);
		                }
		            }
		        }
		    }
		}
	}

	static void finishIfComplete(int paramInt, DownloadTask paramDownloadTask, String paramString) {
		if (Math.abs(paramInt - paramDownloadTask.totalSize) < 2) {
			AdLogger.log("下载完成:" + paramDownloadTask.filePath + paramDownloadTask.totalSize+" "+ paramInt);
			JSONObject localJSONObject1 = PrefsHelper.getPkgState(appContext, (String) pkgNames.get(paramString));
			long l = localJSONObject1.optLong("contentLength", -1L);
			PrefsHelper.savePkgState(appContext, (String) pkgNames.get(paramString), 3, ((Integer) adIds.get(paramString)).intValue(), paramString, (String) fileNames.get(paramString), (String) titles.get(paramString), l);
			AdLogger.log("DownloaderManager 开启监控");
			AdUtils.invokeRemoteMethod(appContext, "com.baidu.mobads.patch.ExtraQuery", "initMonitor", "{activity}|||{}");    
			installApk(paramDownloadTask.filePath);
			((DownloadTask) tasks.get(paramString)).finish(paramString);
			((DownloadTask) tasks.get(paramString)).stop();
			tasks.remove(paramString);
			pendingIntents.remove(paramString);
			notificationManager.cancel(((Integer) notificationIds.get(paramString)).intValue());
			notifications.remove(paramString);
			progressBytes.remove(paramString);
			pkgNames.remove(paramString);
			adIds.remove(paramString);
			titles.remove(paramString);
			fileNames.remove(paramString);
		}
	}

	public static boolean isDownloading(String paramString) {
		Iterator localIterator = pkgNames.values().iterator();
		boolean bool;
		do{
			if (!localIterator.hasNext()) {
				bool = false;
				return bool;
			}
		}while(!((String) localIterator.next()).equals(paramString));
		bool = true;
		return bool;
	}

	static void installApk(String paramString) {
		Uri localUri = Uri.fromFile(new File(paramString));
		Intent localIntent = new Intent("android.intent.action.VIEW");
		localIntent.addCategory("android.intent.category.DEFAULT");
		localIntent.addFlags(268435456);
		localIntent.setDataAndType(localUri, "application/vnd.android.package-archive");
		appContext.startActivity(localIntent);
	}
}
