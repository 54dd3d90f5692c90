/*
 * Starts a download for an ad URL by loading it in an off-screen WebView. Its download listener
 * then picks one of three paths: a separate resumable downloader (tunnel 3), the system
 * DownloadManager driven through reflection, or an in-process AsyncTask that streams the file to a
 * ".tmfile". A static map keyed by URL hash tracks, for this process, whether each download is
 * running (false) or finished (true), and is used to reject duplicate clicks. Per-package progress
 * is stored as JSON in the "__sdk_remote_dl" preferences under "dl" codes, which getAppStatus
 * reads back and corrects. When a download finishes, the file is opened with a VIEW intent or its
 * location is shown in a toast.
 */
package com.baidu.mobads.remote;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.Toast;

import com.baidu.mobads.remote.util.AdLogger;
import com.baidu.mobads.remote.util.AdUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class DownloaderTask {
	/**
	 * Shared by all instances; each new non-resumable download takes the next value (0, 1, 2, ...)
	 * as its notification id.
	 */
	private static Integer notifIdCounter = new Integer(0);
	public String downloadDir;
	private Notification notification = null;
	private NotificationManager notificationManager = null;
	private PendingIntent pendingIntent = null;
	/**
	 * Stays -1 until a download is registered. The system path overwrites it with the
	 * DownloadManager id, which checkDownloadStatus later queries by; the custom path uses it as
	 * the notification id.
	 */
	int notifId = -1;
	private String title = "";
	/**
	 * Hash of the clicked URL, or of "originUrl" when the extra data supplies one; it keys
	 * downloadStatus and names the file on disk.
	 */
	protected String urlHash = "";
	/**
	 * Absolute target path; on the custom path it ends in ".tmfile" until the download completes
	 * and the file is renamed.
	 */
	String filePath = "";
	/**
	 * -1 for a duplicate click, 0 once registered, a percentage during a custom download, then the
	 * result code (100, -2, -3 or -4).
	 */
	int progress = -1;
	/**
	 * Starts as the APK type and is replaced by the server-reported mimetype in onDownloadStart;
	 * it decides whether a finished file is opened or only reported.
	 */
	private String mimeType = "application/vnd.android.package-archive";
	/**
	 * Includes the leading dot, e.g. ".apk"; taken from the URL suffix when it looks valid,
	 * otherwise from the mime type.
	 */
	protected String fileExtension = "";
	String packageName = "";
	private boolean autoOpen = false;
	int retryCount = 0;
	private int adId = -1;
	/**
	 * From "dlTunnel": 3 selects the resumable downloader, 1 forces the custom downloader, and any
	 * other value uses the system downloader on API 9 and above.
	 */
	int downloadTunnel = 0;
	/**
	 * Reflection handles cached between startSystemDownload and checkDownloadStatus, so each class
	 * is looked up only once per instance.
	 */
	Class<?> downloadManagerClass = null, queryClass = null;
	Object downloadService = null;
	WebView webView = null;
	private FileDownloadTask asyncTask = null;
	protected Context context;

	/**
	 * Per-process record keyed by URL hash: false while downloading, true once finished, absent
	 * when unknown; the synchronized static helpers below guard writes.
	 */
	private static Map<String, Boolean> downloadStatus = new HashMap<String, Boolean>();

	/**
	 * Parses extraData as JSON with the keys adid, originUrl, dlTunnel and autoOpen. getInt throws
	 * on a missing key, so parsing stops there and later fields keep their defaults; for example,
	 * without "adid" the tunnel stays 0 and originUrl is ignored. new Handler() binds to the
	 * calling thread's Looper, so this must run on a Looper thread.
	 */
	public DownloaderTask(Context context, String url, String title,
			String packageName, String extraData) {
		try {
			this.context = context;
			this.title = title;
			AdLogger.log("DownloaderTask", "the Url is:", url);
			// Computed before the JSON is parsed so a hash exists even when the extra data is
			// missing or malformed.
			this.urlHash = AdUtils.hashUrl(url);

			this.packageName = packageName;
			try {
				JSONObject json = new JSONObject(extraData);
				this.adId = json.getInt("adid");
				String originUrl = json.getString("originUrl");
				// 点击的url与下载资源的url不一致的情况
				if (originUrl != null && !originUrl.equals("")) {
					this.urlHash = AdUtils.hashUrl(originUrl);
				}
				downloadTunnel = json.getInt("dlTunnel");
				autoOpen = json.optBoolean("autoOpen", false);
				// With autoOpen set, the package is registered with InstallReceiver so it can
				// react once the install happens.
				if (autoOpen && this.packageName != null) {
					InstallReceiver.getInstance(context).addPackMap(
							this.packageName);
				}
			} catch (Exception ex) {
				AdLogger.log("DownloaderTask", ex);
			}

			// Resumable path: no map entry is created here. Duplicates are checked against both
			// the map and the resumable manager, and a 60-second DownloadTimeoutTask is scheduled.
			if (downloadTunnel == 3) {
				if (getDownloadStatus(this.urlHash) != null) {
					Toast.makeText(context, "应用正在下载", Toast.LENGTH_SHORT).show();
					return;
				} else {
					if (com.baidu.mobads.remote.download.DownloadManager.isDownloading(this.packageName)) {
						Toast.makeText(context, "应用正在下载~~", Toast.LENGTH_SHORT)
								.show();
						return;
					}
					webView = new WebView(context);
					webView.getSettings().setJavaScriptEnabled(true);
					webView.setWebViewClient(new DownloadWebViewClient(this));
					webView.setDownloadListener(new DownloadStartListener());
					loadUrl(webView, url);
					AdLogger.log(new Object[] { "DownloaderTask loadUrl", url });
					Handler handler = new Handler();
					handler.postDelayed(new DownloadTimeoutTask(this), 60000L);
				}
			} else {
				Boolean status = getDownloadStatus(this.urlHash);
				if (status == null) { // 若下载列表中没有这个任务
					AdLogger.log("DownloaderTask getDownloadStatus\t=null");
					AdLogger.log(new Object[] { "DownloaderTask",
							" add to download list" });
					progress = 0;
					// Marked as running before the page loads, so a second click while redirects
					// are still resolving is reported as a duplicate instead of starting again.
					putDownloadStatus(this.urlHash, false);
					synchronized (notifIdCounter) {
						notifId = notifIdCounter++;
					}
					AdLogger.log("DownloaderTask",
							" add to download list,and notifId is:", notifId);
					Toast.makeText(context, "开始下载 ", Toast.LENGTH_SHORT).show();
					webView = new WebView(context);
					webView.getSettings().setJavaScriptEnabled(true);
					webView.setWebViewClient(new DownloadWebViewClient(this));
					webView.setDownloadListener(new DownloadStartListener());
					loadUrl(webView, url);

					Handler handler = new Handler();
					// If no download has started within a minute, DownloadStartTimeoutTask handles
					// it for this instance.
					handler.postDelayed(new DownloadStartTimeoutTask(this),
							60000L); // 1分钟内开始没下载起来算超时
				} else {// 文件已经在下载列表
					AdLogger.log("DownloaderTask getDownloadStatus\t=" + status);
					progress = -1;
					AdLogger.log(new Object[] { "DownloaderTask",
							" duplicate download" });
					// A finished entry looks for "<hash>.apk" in bddownload. If that file is gone
					// or the package is already installed, only a toast is shown; otherwise the
					// installer opens again.
					if (status) {// 若已经下载完成，则弹出安装界面
						String fileFullname = Environment
								.getExternalStorageDirectory().getAbsolutePath()
								+ "/bddownload/"
								+ this.urlHash
								+ ".apk";
						File file = new File(fileFullname);
						// 如果 已经安装过 并且文件存在 则只提示已经下载 如果卸载了 文件还存在 继续安装
						if (!file.exists()
								|| isPackageInstalled(this.packageName)) {
							Toast.makeText(context, "此应用已经下载",
									Toast.LENGTH_SHORT).show();
						} else {
							Intent intent = createInstallIntent(file);
							context.startActivity(intent);
						}

					} else {
						Toast.makeText(context, "此应用正在下载",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		} catch (Exception e) {
			AdLogger.log("DownloaderTask", e);
		}
	}

	/**
	 * 获取程序的下载安装状态
	 */
	public static int getAppStatus(Context context, String pkg,
			String downloadUrl) {
		int status = 0;
		try {
			if (pkg == null || "".equals(pkg)) {
				AdLogger.log("DownloaderTask.getAppStatus=" + pkg + " " + status);
				return status;
			}
			try {
				// sdk状态
				SharedPreferences reserveSys = context.getSharedPreferences(
						"__sdk_pasys_pkgs", Context.MODE_PRIVATE);
				JSONObject pkgsforsys = new JSONObject(reserveSys.getString(
						"pkgs", "{}"));

				JSONObject obj = pkgsforsys.optJSONObject(pkg);
				if (obj != null && obj.optBoolean("a", false)) {
					status = 6;
					AdLogger.log("DownloaderTask.getAppStatus=" + pkg + " 6");
					return status;
				}
			} catch (Exception e) {
				AdLogger.log("DownloaderTask", e);
			}

			SharedPreferences reserve = context.getSharedPreferences(
					"__sdk_remote_dl", Context.MODE_PRIVATE);
			JSONObject pkgs = new JSONObject(reserve.getString("pkgs", "{}"));
			JSONObject pkgsjson = pkgs.optJSONObject(pkg);
			if (pkgsjson != null) {
				status = pkgsjson.getInt("dl");
				String fileName = pkgsjson.optString("name", null);

				// Entries with a stored file name return here. Code 3 becomes 5 when the file is
				// missing, empty, or differs from "contentLength" by 2 bytes or more. For example,
				// with a length of 1000, a 998-byte file gives 5 and a 999-byte file stays 3.
				if (fileName != null) {
					String fileFullname = Environment
							.getExternalStorageDirectory().getAbsolutePath()
							+ "/bddownload/" + fileName;
					File file = new File(fileFullname);
					if (status == 3) {
						boolean flag = false;
						if (!file.exists() || file.length() == 0) { // 文件不存在，表示已被删除
							flag = true;
						} else {
							long contentLength = pkgsjson.optLong(
									"contentLength", -1);
							if (contentLength != -1) {
								AdLogger.log("DownloaderTask.getAppStatus "
										+ pkg + "  文件大小：" + file.length()
										+ " 服务器大小：" + contentLength);
								if (Math.abs(contentLength - file.length()) >= 2) {
									// 实际大小有出入
									flag = true;
								}
							}
						}

						if (flag) {
							AdLogger.log("DownloaderTask 断点续传下载器完成:"
									+ fileFullname + " 不存在,故设置状态为用户删除apk");
							status = 5; // 状态置为用户删除了apk文件
							pkgsjson.put("dl", 5);
							SharedPreferences.Editor editor = reserve.edit();
							editor.putString("pkgs", pkgs.toString());
							editor.commit();
						}
					}
					AdLogger.log("DownloaderTask.getAppStatus=" + pkg + " "
							+ status);
					return status;
				}

				// A download recorded as started (1) that this process's map does not hold is
				// treated as failed (4), and that result is persisted.
				if (status == 1
						&& !DownloaderTask.downloadStatus
								.containsKey(downloadUrl)) {
					AdLogger.log("DownloaderTask  downloadingList没有,故设值下载状态为4");
					status = 4; // 下载失败
					pkgsjson.put("dl", 4);
					SharedPreferences.Editor editor = reserve.edit();
					editor.putString("pkgs", pkgs.toString());
					editor.commit();
				}

				// Entries without a file name are checked against "<downloadUrl>.apk"; if it is
				// missing, the map entry is dropped and the code becomes 4.
				if (status == 3) {// 判断apk是否存在，有时用户会删除
					String fileFullname = Environment.getExternalStorageDirectory()
							.getAbsolutePath()
							+ "/bddownload/"
							+ downloadUrl
							+ ".apk";
					File file = new File(fileFullname);
					if (!file.exists()) {
						AdLogger.log("DownloaderTask " + fileFullname
								+ " 不存在,故设置状态为下载失败");
						downloadStatus.remove(downloadUrl);
						status = 4; // 下载失败
						pkgsjson.put("dl", 4);
						SharedPreferences.Editor editor = reserve.edit();
						editor.putString("pkgs", pkgs.toString());
						editor.commit();
					}
				}
				AdLogger.log("DownloaderTask.getAppStatus=" + pkg + " " + status);
				return status;
			}
		} catch (Exception e) {
			AdLogger.log("DownloaderTask", e);
		}
		// Reached for unknown packages or after a JSON/storage exception, returning whatever code
		// had been read before the failure.
		AdLogger.log("DownloaderTask.getAppStatus=" + pkg + " " + status);
		return status;
	}

	/**
	 * Load errors are only logged; the timeout tasks scheduled by the constructor handle a page
	 * that never produces a download.
	 */
	private void loadUrl(WebView webView, String url) {
		if (webView != null) {
			try {
				webView.loadUrl(url);
			} catch (Exception e) {
				AdLogger.log(new Object[] { "DownloaderTask",
						"DownloaderTask:error in loadUrl" });
			}
		}
	}

	private void startSystemDownload(String url, int api) {
		if (this.fileExtension == null || this.fileExtension.equals("")) {
			this.fileExtension = getFileExtension(this.mimeType);
		}

		this.downloadDir = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/bddownload";

		File bd = new File(this.downloadDir);
		if (!bd.exists())
			bd.mkdir();
		try {
			if (downloadManagerClass == null) {
				this.downloadManagerClass = Class
						.forName("android.app.DownloadManager");
			}
			Class dmRequestClass = Class
					.forName("android.app.DownloadManager$Request");
			if (this.downloadService == null) {
				this.downloadService = this.context
						.getSystemService("download");
			}
			String requestTitle = this.title;
			this.filePath = (this.downloadDir + "/" + this.urlHash + this.fileExtension);

			AdLogger.log(new Object[] { "DownloaderTask",
					"fileName=" + this.filePath });

			File temp = new File(this.filePath);
			// A leftover file with the same name is removed first, because an existing file would
			// otherwise end as ERROR_FILE_ALREADY_EXISTS in checkDownloadStatus.
			if (temp.exists()) {
				temp.delete();
			}
			Uri sourceUri = Uri.parse(url);
			Uri destUri = Uri.parse("file://" + this.filePath);
			Object request = dmRequestClass.getConstructor(
					new Class[] { Uri.class }).newInstance(new Object[] { sourceUri });

			Method setTitleMethod = dmRequestClass.getDeclaredMethod("setTitle",
					new Class[] { CharSequence.class });
			setTitleMethod.invoke(request, new Object[] { requestTitle });
			// setNotificationVisibility exists only from API 11, so it is skipped below that
			// level.
			if (api >= Build.VERSION_CODES.HONEYCOMB) {
				Method setNotifVisibilityMethod = dmRequestClass.getDeclaredMethod(
						"setNotificationVisibility", new Class[] { int.class });
				setNotifVisibilityMethod.invoke(request, new Object[] { DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED });
			}
			Method setDestUriMethod = dmRequestClass.getDeclaredMethod(
					"setDestinationUri", new Class[] { Uri.class });
			setDestUriMethod.invoke(request, new Object[] { destUri });
			AdLogger.log(new Object[] { "DownloaderTask",
					"invoke setDestinationUri ok" });

			Method method = dmRequestClass.getDeclaredMethod("setMimeType",
					new Class[] { String.class });
			// The request always carries the APK mime type, whatever mimeType holds.
			method.invoke(request, new Object[] {
					"application/vnd.android.package-archive" });

			method = this.downloadManagerClass.getMethod("enqueue",
					new Class[] { dmRequestClass });

			Object enqueueResult = method.invoke(this.downloadService,
					new Object[] { request });
			// enqueue returns a long id; only its int value is kept, and checkDownloadStatus
			// widens it back to long for setFilterById.
			this.notifId = ((Long) enqueueResult).intValue();
			AdLogger.log(new Object[] { "DownloaderTask", "invoke enqueue ok" });

			DownloadStatusPoller statusPoller = new DownloadStatusPoller(
					this, url, api);
			statusPoller.execute(new Void[0]);

			return;
		} catch (Exception e) {
			AdLogger.log("DownloaderTask", "God! no class? e=", e);
			// 没找到上面的类用默认Downloader下载
			startCustomDownload(url);
		}
	}

	static synchronized void putDownloadStatus(String hash, Boolean status) {
		downloadStatus.put(hash, status);
	}

	/**
	 * Queries the system DownloadManager for the row with id notifId. It returns "" while the
	 * download is pending, running or paused, "ok" on success, and a user-facing failure message
	 * otherwise. A missing row (download removed) or any exception also counts as failure, and the
	 * cursor is closed on both paths.
	 */
	private String checkDownloadStatus() {
		AdLogger.log(new Object[] { "DownloaderTask", "come into check status" });
		String reValue = "";
		Cursor cur = null;
		try {
			if (this.downloadManagerClass == null) {
				this.downloadManagerClass = Class
						.forName("android.app.DownloadManager");
			}
			if (this.queryClass == null) {
				this.queryClass = Class
						.forName("android.app.DownloadManager$Query");
			}

			Object query = queryClass.getConstructor(new Class[] { })
					.newInstance();
			Method filterByIdMethod = queryClass.getDeclaredMethod(
					"setFilterById", new Class[] { (long[].class) });
			filterByIdMethod.invoke(query, new Object[] { new long[] { notifId } });

			if (this.downloadService == null) {
				this.downloadService = this.context
						.getSystemService("download");
			}
			Method queryMethod = downloadManagerClass.getDeclaredMethod(
					"query", new Class[] { queryClass });
			cur = (Cursor) queryMethod.invoke(this.downloadService, new Object[] { query });
			if (cur.moveToNext()) {
				int status = cur.getInt(cur
						.getColumnIndex(DownloadManager.COLUMN_STATUS));
				if (DownloadManager.STATUS_SUCCESSFUL == status) {
					AdLogger.log(new Object[] { "DownloaderTask", "success!" });
					reValue = "ok";
				} else if (DownloadManager.STATUS_FAILED == status) {
					AdLogger.log(new Object[] { "DownloaderTask", "failed" });
					int reason = cur.getInt(cur
							.getColumnIndex(DownloadManager.COLUMN_REASON));
					if (DownloadManager.ERROR_FILE_ALREADY_EXISTS == reason) {// filename duplicate
						AdLogger.log(new Object[] { "DownloaderTask",
								"filename duplicate" });
						reValue = "下载失败";
					} else {
						AdLogger.log(new Object[] { "DownloaderTask",
								"下载失败，原因代号：" + reason });
						switch (reason) {
						case DownloadManager.ERROR_FILE_ERROR: {
							reValue = "下载文件有误";
						}
							break;
						case DownloadManager.ERROR_UNHANDLED_HTTP_CODE: {
							reValue = "下载失败";
						}
							break;
						case DownloadManager.ERROR_HTTP_DATA_ERROR: {
							reValue = "下载失败，网络异常";
						}
							break;
						case DownloadManager.ERROR_TOO_MANY_REDIRECTS: {
							reValue = "下载失败";
						}
							break;
						case DownloadManager.ERROR_INSUFFICIENT_SPACE: {
							reValue = "下载失败，存储卡空间不足";
						}
							break;
						case DownloadManager.ERROR_DEVICE_NOT_FOUND: {
							reValue = "下载失败，存储卡状态异常";
						}
							break;
						case DownloadManager.ERROR_CANNOT_RESUME: {
							reValue = "下载失败,1008";
						}
							break;
						case DownloadManager.ERROR_UNKNOWN:
						default: {
							reValue = "下载失败";
						}
							break;
						}
					}
				} else {
					AdLogger.log(new Object[] { "DownloaderTask",
							"checkStatus:paused or something" });
				}
			} else {
				reValue = "下载失败"; // removed from the system's download list
			}
			cur.close();
		} catch (Exception e) {
			AdLogger.log("DownloaderTask", e);
			if (cur != null) {
				cur.close();
			}
			reValue = "下载失败";
		}
		AdLogger.log(new Object[] { "DownloaderTask", "check status over" });
		return reValue;
	}

	/**
	 * Maps a mime type to a dotted extension, e.g. "application/vnd.android.package-archive" to
	 * ".apk"; an unknown or null lookup returns "".
	 */
	public static String getFileExtension(String mimeType) {
		MimeTypeMap mMap = MimeTypeMap.getSingleton();
		String fileExtension = mMap.getExtensionFromMimeType(mimeType);
		if (fileExtension == null) {
			fileExtension = "";
		}
		return fileExtension.length() == 0 ? fileExtension : "." + fileExtension;
	}

	/**
	 * Marks the hash finished, strips a ".tmfile" suffix by renaming, then opens the file for APK,
	 * video or image types, or shows its path otherwise. A failed rename is only logged, and
	 * filePath still points at the unsuffixed name.
	 */
	final void installFile() {
		putDownloadStatus(this.urlHash, true);
		if (filePath.endsWith(".tmfile")) { // 如果是默认下载器，将下载结束前文件从.tmfile改名成.apk
			File tmFile = new File(filePath);
			filePath = filePath.substring(0,
					filePath.length() - ".tmfile".length());
			File apkFile = new File(filePath);
			if (tmFile != null && tmFile.exists()) {
				boolean rename = tmFile.renameTo(apkFile);
				if (rename) {
					AdLogger.log(new Object[] { "DownloaderTask",
							"rename success" });
				} else {
					AdLogger.log(new Object[] { "DownloaderTask",
							"rename failed" });
				}
			} else {
				AdLogger.log(new Object[] { "DownloaderTask",
						"tmFile not exists" });
			}

		}
		AdLogger.log("DownloaderTask", "startToInstall fileFullname is:",
				filePath, ";mimeType is:", this.mimeType);
		if (this.fileExtension.equals(".apk")
				|| this.mimeType
						.equals("application/vnd.android.package-archive")
				|| this.mimeType.contains("video")
				|| this.mimeType.contains("image")) {
			Intent installIntent = createInstallIntent(new File(filePath));
			this.context.startActivity(installIntent);
		} else {
			Toast.makeText(this.context, "文件已存储到：" + filePath, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Uses the same naming as the downloaders when the extension is ".apk": bddownload/<hash of
	 * url>.apk.
	 */
	public static String getDownloadFilePath(String url) {
		String filePath = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/bddownload/"
				+ AdUtils.hashUrl(url) + ".apk";
		return filePath;
	}

	/**
	 * Posts a 0% download notification under notifId, then runs FileDownloadTask. The notification
	 * and pendingIntent fields must be set first, because writeStreamToFile updates them during
	 * the download. Errors are only logged, leaving the map entry as running.
	 */
	private void startCustomDownload(String url) {
		try {
			this.notificationManager = ((NotificationManager) this.context
					.getSystemService("notification"));
			this.notification = new Notification();
			Intent intent = new Intent();
			this.pendingIntent = PendingIntent.getActivity(this.context, 0,
					intent, 0);
			this.notification.icon = android.R.drawable.stat_sys_download;
			this.notification.tickerText = this.title;
			this.notification.setLatestEventInfo(this.context, this.title, "正在下载  0%",
					this.pendingIntent);
			this.notificationManager.notify(this.notifId, this.notification);

			asyncTask = new FileDownloadTask();
			asyncTask.execute(new String[] { url });

			return;
		} catch (Exception e) {
			AdLogger.log("DownloaderTask", e);
		}
	}

	/**
	 * Blocks the calling thread, rechecking the system download every 3 seconds until
	 * checkDownloadStatus returns a non-empty result ("ok" or a failure message).
	 */
	final String waitForDownload(String url) {
		String backValue = "";
		try {
			while (true) {
				backValue = checkDownloadStatus();
				AdLogger.log("DownloaderTask", "checkStatus backValue:[",
						backValue, "]");
				if ((backValue == null) || (backValue.equals(""))) {
					AdLogger.log(new Object[] { "DownloaderTask",
							"download is still running" });
					try {
						Thread.sleep(3000L);
					} catch (InterruptedException e) {
						AdLogger.log("DownloaderTask", e);
					}
				} else {
					return backValue;
				}
			}
		} catch (Exception e) {
			AdLogger.log("DownloaderTask", e);
			backValue = "";
		}
		return backValue;
	}

	private static synchronized Boolean getDownloadStatus(String urlHash) {
		return downloadStatus.get(urlHash);
	}

	private static synchronized void removeDownloadStatus(String urlHash) {
		downloadStatus.remove(urlHash);
	}

	public Intent createInstallIntent(File fileLoc) {
		Uri fileUri = Uri.fromFile(fileLoc);
		String typeInfo = this.mimeType;
		Intent intent = new Intent("android.intent.action.VIEW");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(fileUri, typeInfo);

		return intent;
	}

	/**
	 * Does nothing without a package name or a valid adId. It merges into any existing entry, so
	 * keys such as "name" and "contentLength" survive, and it resets "is" to 0 on each write.
	 */
	public void saveDownloadState(int status) {
		if (packageName == null || "".equals(packageName)) {
			return;
		}
		if (adId == -1) {
			return;
		}
		try {
			SharedPreferences reserve = this.context.getSharedPreferences(
					"__sdk_remote_dl", Context.MODE_PRIVATE);
			JSONObject pkgs = new JSONObject(reserve.getString("pkgs", "{}"));
			if (pkgs.has(this.packageName)) {
				JSONObject appDownload = pkgs.getJSONObject(this.packageName);
				appDownload.put("dl", status);
				appDownload.put("is", 0);
				appDownload.put("adid", adId);
				appDownload.put("dlTunnel", downloadTunnel);
			} else {
				JSONObject newAppDownload = new JSONObject();
				newAppDownload.put("dl", status);
				newAppDownload.put("is", 0);
				newAppDownload.put("adid", adId);
				pkgs.put(this.packageName, newAppDownload);
				newAppDownload.put("dlTunnel", downloadTunnel);
			}
			SharedPreferences.Editor editor = reserve.edit();
			editor.putString("pkgs", pkgs.toString());
			editor.commit();
		} catch (Exception ex) {
			AdLogger.log("DownloaderTask", ex);
		}
	}

	/**
	 * An unknown package throws NameNotFoundException, which is treated as not installed.
	 */
	boolean isPackageInstalled(String packageName) {
		boolean packageInstalled = false;
		if (packageName == null || packageName.equals(""))
			return false;

		try {
			ApplicationInfo info = this.context.getPackageManager()
					.getApplicationInfo(packageName, 0);
			if (info != null && packageName.equals(info.packageName)) {
				packageInstalled = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return packageInstalled;
	}

	/**
	 * Shows the message, removes the progress notification, persists code 4, and removes the map
	 * entry so a later click can start a fresh download.
	 */
	protected void notifyFailure(String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		if (this.notificationManager != null) {
			this.notificationManager.cancel(notifId);
		}
		saveDownloadState(4);
		removeDownloadStatus(this.urlHash);
	}

	/**
	 * Called by the WebView once the loaded page turns into a file download; here the download
	 * path is chosen.
	 */
	private class DownloadStartListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			AdLogger.log("DownloaderTask", "Come into onDownloadStart", url,
					userAgent, mimetype, contentLength);
			try {
				// Without mounted external storage no path can write the file, so the attempt
				// fails at once with progress -2.
				if (!Environment.getExternalStorageState().equals("mounted")) {
					progress = -2;
					notifyFailure("外存储卡不可读写");
				} else {
					// The resumable downloader is not used for an unknown length: the download is
					// registered as the normal path would do it, and the tunnel is switched to 0
					// so the system or custom downloader takes over.
					if (downloadTunnel == 3 && contentLength <= 0) {
						AdLogger.log(new Object[] { "DownloaderTask",
								" add to download list" });
						progress = 0;
						putDownloadStatus(urlHash, false);
						synchronized (notifIdCounter) {
							notifId = notifIdCounter++;
						}
						AdLogger.log("DownloaderTask",
								" add to download list,and notifId is:",
								notifId);
						Toast.makeText(context, "开始下载 ", Toast.LENGTH_SHORT)
								.show();
						AdLogger
								.log("change Downloader dlTunnel to 0");
						downloadTunnel = 0;
					}
					mimeType = mimetype;
					// 去除url中？以后的参数
					String trimmedUrl = url;
					int index = url.indexOf("?");
					if(index>0){
						trimmedUrl = url.substring(0, index);
						AdLogger.log("DownloaderTask" , "trunk url to:" , trimmedUrl);
					}
					int dotIndex = trimmedUrl.lastIndexOf(".");
					if(dotIndex>0 && dotIndex < trimmedUrl.length()-1){
						// 如果最后检查到的英文点后面不包含斜杠等特殊字符，则认为它是文件类型标识符，否则不是，用默认的
						String postfix = trimmedUrl.substring(dotIndex ,trimmedUrl.length());
						AdLogger.log("DownloaderTask" , "trunk url to:" , postfix);
						if(!postfix.contains("/") && !postfix.contains("\\") && postfix.length()<5){
							fileExtension = postfix;
						}
					}
					
					// The resumable manager receives the file name "<hash>.apk" and the autoOpen
					// flag; a second request for a URL it already tracks only shows a toast.
					if (downloadTunnel == 3) {
						AdLogger.log("use ResumeBroken Downloader");
						if (com.baidu.mobads.remote.download.DownloadManager.getTask(url) != null) {
							Toast.makeText(context, "应用正在下载~~", Toast.LENGTH_SHORT)
									.show();
						} else {
							com.baidu.mobads.remote.download.DownloadManager.startDownload(context, contentLength,
									url, urlHash + ".apk", title, packageName,
									adId, autoOpen);
						}
						return;
					}

					// Persisted as started (1) before the downloader is chosen, so getAppStatus
					// can see it even if starting fails.
					saveDownloadState(1);
					int api = 0;
					try {
						// If the SDK string cannot be parsed, api stays 0 and the custom
						// downloader is used.
						api = Integer.parseInt(Build.VERSION.SDK);
					} catch (Exception e) {
						AdLogger.log("DownloaderTask", e);
					}
					if (api >= Build.VERSION_CODES.GINGERBREAD && (1 != downloadTunnel)) {
						AdLogger.log("use system Downloader");
						DownloaderTask.this.startSystemDownload(url, api);
					} else {
						AdLogger.log("use myself Downloader");
						DownloaderTask.this.startCustomDownload(url);
					}
				}
			} catch (Exception e) {
				AdLogger.log("DownloaderTask", e);
			}
		}
	}

	/**
	 * Runs downloadFile in the background and passes its Integer code to handleResult on the main
	 * thread through onPostExecute.
	 */
	class FileDownloadTask extends AsyncTask {
		FileDownloadTask() {
		}

		/**
		 * Returns 100 on success, -2 when storage is not mounted after connecting, -4 when writing
		 * fails, and -3 for any other exception, including a failed connection.
		 */
		protected Integer downloadFile(String... param) {
			String downloadUrl = param[0];
			int backRev = -3;
			HttpURLConnection conn = null;
			try {
				if (DownloaderTask.this.fileExtension == null
						|| DownloaderTask.this.fileExtension.equals("")) {
					DownloaderTask.this.fileExtension = DownloaderTask
							.getFileExtension(DownloaderTask.this.mimeType);
				}

				// The name is built in two steps, e.g. hash "abc" with ".apk" gives
				// ".../bddownload/abc.apk.tmfile", which is renamed once the download finishes.
				DownloaderTask.this.filePath = (DownloaderTask.this.urlHash + DownloaderTask.this.fileExtension);
				AdLogger.log(new Object[] { "DownloaderTask",
						"fileName=" + DownloaderTask.this.filePath });

				DownloaderTask.this.downloadDir = Environment
						.getExternalStorageDirectory().getAbsolutePath()
						+ "/bddownload";
				File bd = new File(DownloaderTask.this.downloadDir);
				if (!bd.exists()) {
					bd.mkdir();
				}
				DownloaderTask.this.filePath = (DownloaderTask.this.downloadDir
						+ "/" + DownloaderTask.this.filePath + ".tmfile");
				AdLogger.log(new Object[] { "DownloaderTask",
						"fileName=" + DownloaderTask.this.filePath });

				File temp = new File(DownloaderTask.this.filePath);
				if (temp.exists())
					temp.delete();
				conn = AdUtils.openConnection(
						DownloaderTask.this.context, downloadUrl, 40000, 0);

				conn.connect();
				InputStream is = conn.getInputStream();
				// Storage is checked again after connecting, because it may have been unmounted
				// since onDownloadStart.
				String status = Environment.getExternalStorageState();
				if (status.equals("mounted")) {
					long totalSize = 0;
					totalSize = conn.getContentLength();
					AdLogger.log(new Object[] { "DownloaderTask",
							"the response contentlength is:" + totalSize });

					if (!writeStreamToFile(DownloaderTask.this.filePath, is,
							totalSize)) {
						backRev = -4;
						AdLogger.log(new Object[] { "DownloaderTask",
								"SD Card Error" });
					} else {
						DownloaderTask.this.notificationManager
								.cancel(DownloaderTask.this.notifId);
						backRev = 100;
					}
				} else {
					AdLogger.log(new Object[] { "DownloaderTask",
							"SD Card Error" });
					backRev = -2;
				}
				is.close();
				conn.disconnect();
			} catch (Exception e) {
				AdLogger.log("DownloaderTask", e);
				if (conn != null) conn.disconnect();
				backRev = -3;
			}

			return backRev;
		}

		/**
		 * Copies the stream in 2048-byte chunks and returns false on an open or write error. The
		 * notification updates only when the computed percentage passes progress, which moves by
		 * one per chunk. For example, with 10000 total bytes, the first chunk gives 20%, raises
		 * progress from 0 to 1, and shows "20%".
		 */
		public boolean writeStreamToFile(String fileFullname, InputStream is,
				long totalSize) {
			boolean backValue = false;

			File file = new File(fileFullname);
			try (FileOutputStream fos = new FileOutputStream(file)) {

				byte[] returnValue = new byte[2048];

				int length = 0;

				int percent = 0;

				int countWrite = 0;
				while ((length = is.read(returnValue)) != -1) {
					fos.write(returnValue, 0, length);
					countWrite += length;
					percent = (int) (countWrite * 100L / totalSize);
					if (percent > DownloaderTask.this.progress) {
						DownloaderTask.this.progress += 1;
						DownloaderTask.this.notification.setLatestEventInfo(
								DownloaderTask.this.context,
								DownloaderTask.this.title, "正在下载  "
										+ percent + "%",
								DownloaderTask.this.pendingIntent);
						DownloaderTask.this.notificationManager.notify(
								DownloaderTask.this.notifId,
								DownloaderTask.this.notification);
					}
				}
				fos.flush();
				fos.close();

				backValue = true;
			} catch (FileNotFoundException e) {
				AdLogger.log("DownloaderTask", e);
			} catch (IOException e) {
				AdLogger.log("DownloaderTask", e);
			}
			return backValue;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return downloadFile((String[]) params);
		}

		/**
		 * Stores the result code in progress. On 100 it marks the hash finished, persists code 3,
		 * removes the notification, renames the ".tmfile", and opens the file or shows its path.
		 * Codes -3, -2 and -4 go to notifyFailure with a matching message.
		 */
		protected void handleResult(Integer param) {
			super.onPostExecute(param);
			AdLogger.log("DownloaderTask", "onPostExecute, result=", param);
			if (param != null) {
				DownloaderTask.this.progress = param.intValue();
			}
			switch (param.intValue()) {
			default:
				break;
			case 100: {
				try {
					putDownloadStatus(DownloaderTask.this.urlHash, true);
					saveDownloadState(3);
					DownloaderTask.this.notificationManager
							.cancel(DownloaderTask.this.notifId);
					if (filePath.endsWith(".tmfile")) { // 如果是默认下载器，将下载结束前文件从.tmfile改名成.apk
						File tmFile = new File(filePath);
						filePath = filePath.substring(0,
								filePath.length() - ".tmfile".length());
						File apkFile = new File(filePath);
						if (tmFile != null && tmFile.exists()) {
							boolean rename = tmFile.renameTo(apkFile);
							if (rename) {
								AdLogger.log(new Object[] { "DownloaderTask",
										"rename success" });
							} else {
								AdLogger.log(new Object[] { "DownloaderTask",
										"rename failed" });
							}
						} else {
							AdLogger.log(new Object[] { "DownloaderTask",
									"tmFile not exists" });
						}

					}
					AdLogger.log("DownloaderTask", "fileFullname is:", filePath,
							";mimeType is:", DownloaderTask.this.mimeType);
					if (fileExtension.equals(".apk")
							|| mimeType
									.equals("application/vnd.android.package-archive")
							|| mimeType.contains("video")
							|| mimeType.contains("image")) {

						File file = new File(filePath);
						Intent installIntent = createInstallIntent(file);
						context.startActivity(installIntent);
					} else {
						Toast.makeText(DownloaderTask.this.context,
								"文件已存储到：" + filePath, Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					AdLogger.logError("DownloaderTask", e);
				}
			}
				break;
			case -3: {
				notifyFailure("下载失败");
			}
				break;
			case -2: {
				notifyFailure("外存储卡不可读写");
			}
				break;
			// The last case, so it needs no break; codes not listed fall to default and do
			// nothing.
			case -4: {
				notifyFailure("外存储卡读写出错");
			}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Object result) {
			handleResult((Integer) result);
		}
	}

}
