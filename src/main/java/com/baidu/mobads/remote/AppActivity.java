/*
 * Runs an ad landing page inside a host Activity. onCreate reads tab URLs and options from the
 * launching Intent and builds a full-screen portrait layout: a WebView, an optional close button
 * and an optional toolbar. It then either hands the "curl" URL to another app and finishes, or
 * loads it in the WebView. Page script calls back through the JsInterface registered as
 * "MobadsSdk"; most of those calls post tasks to the shared handler for location, video, download
 * and page-opening work. A progress dialog follows page loads, the finished flag stops it from
 * reappearing, and onDestroy stops the web view and location client and reports to any pending
 * banner ad.
 */
package com.baidu.mobads.remote;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.baidu.location.LocServiceMode;
import com.baidu.location.LocationClient;
import com.baidu.mobads.remote.util.AdLogger;
import com.baidu.mobads.remote.util.AdUtils;
import com.baidu.mobads.remote.util.BaseWebView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 创建 1.创建Activity的context对象 2.loadURL url：访问的地址 3.通过javascript产生用户行为 4.回调，目前仅用于通知onLoaded状况
 * 
 */
public class AppActivity {
	/**
	 * Bridge object handed to the page; JavaScript interface calls arrive off the UI thread, which
	 * is why the annotated methods post their work to handler instead of touching views directly.
	 */
	class JsInterface {
		final AppActivity appActivity = AppActivity.this;

		private JsInterface() {
		}

		/**
		 * The remote call gets "{activity}|||" followed by data; a null data throws here, which
		 * aborts the caller's download branch before its task is posted.
		 */
		private void sendActivation(String data) {
			AdUtils.invokeRemoteMethod(AppActivity.this.activity, //
					"com.baidu.mobads.patch.ExtraQuery", //
					"sendActivation", //
					"{activity}|||" + data.toString() //
			);
		}

		/**
		 * Builds a geolocation-style object {timestamp, coords{accuracy, longitude, latitude}}
		 * from the location JSON, e.g. {"content":{"radius":30,"point":{"x":116.3,"y":39.9}}}
		 * yields accuracy 30, longitude 116.3, latitude 39.9; a missing "content" or "point"
		 * throws JSONException, while missing numbers default to 0.0.
		 */
		final JSONObject genGeoPosition(final String locationInfo)
				throws JSONException {
			JSONObject position = new JSONObject();
			AdLogger.logValues(new Object[] { "genGeoPosition", locationInfo });
			JSONObject locInfo = new JSONObject(locationInfo);
			JSONObject coords = new JSONObject();
			position.put("timestamp", System.currentTimeMillis());
			position.put("coords", coords);
			coords.put("accuracy",
					locInfo.getJSONObject("content").optDouble("radius", 0.0));
			JSONObject pt = locInfo.getJSONObject("content").getJSONObject(
					"point");
			coords.put("longitude", pt.optDouble("x", 0.0));
			coords.put("latitude", pt.optDouble("y", 0.0));

			return position;
		}

		/**
		 * watching selects Background mode and a one-shot request selects Immediat; GPS is opened
		 * only when the options ask for enableHighAccuracy and the app holds ACCESS_FINE_LOCATION,
		 * otherwise it is closed explicitly.
		 */
		final void configureLocation(final String successEventName, //
				final String errorEventName, //
				final String locOptions, //
				boolean watching//
		) throws JSONException {
			JSONObject lopts = new JSONObject(locOptions);

			// The client is stopped before any mode or option change, so a running request never
			// continues under old settings.
			AppActivity.this.locationClient.stop();
			if (watching)
				locationClient.setServiceMode(LocServiceMode.Background);
			else
				locationClient.setServiceMode(LocServiceMode.Immediat);
			// 开启gps
			final boolean gps = lopts.optBoolean("enableHighAccuracy", false);
			if (gps
					&& AdUtils.hasPermission(AppActivity.this.activity,
							"android.permission.ACCESS_FINE_LOCATION"))
				locationClient.openGPS();
			else
				locationClient.closeGPS();

			// Unset options fall back to prodName "mobads", coordinate type "bd09ll" and a 5000 ms
			// time span taken from maximumAge.
			locationClient.setProdName(lopts.optString("prodName", "mobads"));
			// 设置定位结果的坐标类型
			locationClient.setCoorType(lopts.optString("coorType", "bd09ll"));
			// 设置超时等待值
			locationClient.setTimeSpan(lopts.optInt("maximumAge", 5000));

		}

		@android.webkit.JavascriptInterface
		public void backPressed() {
			AppActivity.this.activity.finish();
		}
		

		@android.webkit.JavascriptInterface
		public void clearWatch() {
			// Clearing a watch is posted to the handler so it runs after any location task posted
			// earlier.
			handler.post(new LandingClearWatchTask(this));
		}

		/**
		 * A null event is replaced by "" first; the post sits in finally so the task is queued
		 * even if logging throws.
		 */
		protected void fireEvent(final String type, String event) {
			try {
				AdLogger.logValues(TAG, "fireEvent", type, event);
				if (event == null)
					event = "";
			} catch (Exception e) {
				AdLogger.logValues(TAG, e);
			} finally {
				handler.post(new LandingFireEventTask(this, type, event));
			}
		}

		@android.webkit.JavascriptInterface
		public void getCurrentPosition(final String cbOK, final String cbFail,
				final String locOptions) {
			AdLogger.logMessage("getCurrentPosition");
			// The task constructor receives the failure callback before the success callback, the
			// reverse of this method's parameter order.
			AppActivity.this.handler.post(new LandingCurrentPositionTask(this, cbFail, cbOK, locOptions));
		}

		@android.webkit.JavascriptInterface
		public void onLoaded() {
			try {
				AdLogger.logValues(new Object[] { TAG, "onLoaded" });
				setDialogVisible(false);
			} catch (Exception e) {
				AdLogger.logError(e);
			}
		}

		/**
		 * cmdData must hold "act", "url" and "inapp"; if any is missing the exception is logged
		 * and no action happens. "title" and "close" are optional, with close defaulting to false.
		 */
		@android.webkit.JavascriptInterface
		public void setActionUrl(final String cmdData, final String replay) {
			AdLogger.logMessage("JsInterface " + cmdData);
			try {
				final Context context = AppActivity.this.webView.getContext();
				JSONObject json = new JSONObject(cmdData);
				LaunchType lt = LaunchType.fromCode(json.getInt("act"));
				final String url = json.getString("url");
				boolean inApp = json.getBoolean("inapp");
				final String title = json.optString("title");
				boolean closeBtn = json.optBoolean("close", false);
				AdLogger.logMessage("JsInterface.setActionUrl:" + lt + " url:" + url);
				AdLogger.logMessage(AdUtils.buildParams(new String[] { "click",
						lt + "" }));

				switch (lt) {
				case VIDEO:
					AdLogger.logMessage("setActionUrl video:" + url);
					// For video the url is a lookup key into the pool, and nothing is posted when
					// the pool has no matching ad.
					VideoPool pool = VideoPool.getInstance(context);
					final VideoAd videoAd = pool.getVideoAd(url);
					AdLogger.logValues(new Object[] { "setActionUrl", videoAd });
					if (videoAd != null) {
						handler.post(new LandingVideoTask(this, context, videoAd));
					}
					break;
				// Phone, mail and SMS links are all handed to the same browser opener as a plain
				// URL.
				case PHONE:
				case MAIL:
				case SMS:
					AdUtils.openBrowser(context, url);
					break;
				case RM:
					break;
				// In-app downloads send the activation first, then post the download task; a
				// missing "pk" leaves the package name as "".
				case DL:
					// 呼起下载
					if (inApp) {
						sendActivation(replay);
						String pkgName = "";
						try {
							pkgName = json.getString("pk");
						} catch (Exception e) {
							AdLogger.logMessage("pk is missed");
						}
						handler.post(new LandingDownloadTask(this, context, url, title, pkgName, cmdData));

					} else
						// 呼起外部浏览器下载
						AdUtils.openBrowser(context, url);
					break;
				default:
					// 站内
					if (inApp && AdUtils.canOpenInApp(context)) {
						// Relaunches the host landing activity with this class as its remote
						// activity, so the new page runs onCreate again with these extras: curl as
						// its start URL, action_type 0 and the close-button flag.
						Intent mIntent = new Intent();
						mIntent.setClassName(context,
								"com.baidu.mobads.AppActivity");
						mIntent.putExtra("remote_activity",
								AppActivity.class.getName());
						mIntent.putExtra("curl", url);
						mIntent.putExtra("action_type", 0);
						mIntent.putExtra("iframe", true);
						mIntent.putExtra("close", closeBtn);

						context.startActivity(mIntent);
					} else
						// 呼起外部浏览器
						AdUtils.openBrowser(context, url);
				}

			} catch (Exception e) {
				AdLogger.logError(e);
			}
		}

		@android.webkit.JavascriptInterface
		public void watchPosition(//
				final String cbOK,//
				final String cbFail, //
				final String locOptions//
		) {
			AdLogger.logMessage("watchPosition");

			// As with getCurrentPosition, the failure callback is passed ahead of the success
			// callback.
			handler.post(new LandingWatchPositionTask(this, cbFail, cbOK, locOptions));
		}

	}

	final static String TAG = AppActivity.class.getSimpleName();

	/**
	 * Set outside this class; finishBannerAd reports to it once and then clears it.
	 */
	public static AdView bannerAV = null;
	private static Map<String, DownloaderTask> bannerPendingTypes = new HashMap<String, DownloaderTask>();;
	private final int menuGroupId = 0;
	/**
	 * Menu.NONE is 0, so the refresh, forward and exit items get ids 0, 1 and 2, constant values
	 * the switch in onOptionsItemSelected can use.
	 */
	private final int menuRefreshId = Menu.NONE;
	private final int menuForwardId = Menu.NONE + 1;
	private final int menuExitId = Menu.NONE + 2;
	/**
	 * Static map from APK archive path to the package name parsed from it, shared by every
	 * instance so each archive is parsed only until it succeeds.
	 */
	private static Map<String, String> apkPackageCache = new HashMap<String, String>();

	ProgressDialog progressDialog;

	BaseWebView webView;

	final Activity activity;

	/**
	 * 创建context关联上
	 * 
	 * @param context
	 *            创建Activity的context对象
	 */
	public AppActivity(Activity context) {
		super();
		this.activity = context;
		this.tabClickUrls = new String[5];
		this.tabResPaths = new String[5];
		this.tabStatus = new boolean[5];
		hasToolbar = false;

		tabTypes = new int[5];
		actionType = 0;
	}

	/**
	 * 加载webview
	 */
	final void loadUrlSafely(WebView webView, final String url) {
		if (webView != null)
			try {
				webView.loadUrl(url);
			} catch (Exception e) {
				AdLogger.logMessage("AppActivity:error in loadUrl");
			}
	}

	/**
	 * External URLs go to outside apps (audio or video MIME types, otherwise the browser),
	 * followed by ok; internal URLs only trigger fail, so callers use fail to load the page
	 * themselves. If startActivity throws, neither runnable runs.
	 */
	final void handleBrowserUrl(WebView webView, final String url,
			final Runnable ok, final Runnable fail) {
		try {
			if (BaseWebView.isExternalUrl(url)) {
				AdLogger.logValues(new Object[] { TAG, "AppActivity.browser external" });
				if (BaseWebView.isAudioUrl(url)) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(url), "audio/*");
					webView.getContext().startActivity(intent);
				} else if (BaseWebView.isVideoUrl(url)) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(url), "video/*");
					webView.getContext().startActivity(intent);
				} else {
					AdUtils.openBrowser(webView.getContext(), url);
				}
				if (ok != null)
					ok.run();
			} else {
				AdLogger.logValues(new Object[] { TAG, "AppActivity.browser internal" });
				if (fail != null)
					fail.run();
			}
		} catch (Exception e) {
			AdLogger.logValues(TAG, e);
		}
	}

	/**
	 * Sizes scale from a 480x800 reference: on a 720-pixel-wide window the ratio is 1.5, so a
	 * 40-pixel-wide bitmap becomes a 60x60 square, since both sides use the width ratio and bitmap
	 * width.
	 */
	private void addCloseButton(RelativeLayout rlLayout) {
		int windowWidth = AdManager.getWindowWidth(activity);
		int windowHeight = AdManager.getWindowHeight(activity);
		// 缩放比例
		float widthRatio = (float) (windowWidth / 480.0);
		float heightRatio = (float) (windowHeight / 800.0);

		Bitmap close = AdUtils.getBitmap(VideoContainer.getResourceUrl("__videosdk_close_btn"),
				false);
		ImageView closeView = new ImageView(activity);
		closeView.setImageBitmap(close);
		LayoutParams closeParams = new LayoutParams(
				(int) (close.getWidth() * widthRatio),
				(int) (close.getWidth() * widthRatio));
		closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		rlLayout.addView(closeView, closeParams);
		closeView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.finish();
				AdLogger.logMessage(AdUtils.buildParams(new String[] { "close", "true" }));
			}
		});

	}

	/**
	 * Bound to the looper of the thread that constructs this object; every posted task and dialog
	 * change runs there in posting order.
	 */
	Handler handler = new Handler();
	public LocationClient locationClient;

	/**
	 * Set only inside markFinishedAndDismiss; once true, setDialogVisible stops showing or hiding
	 * the dialog.
	 */
	boolean finished = false;

	private String[] tabClickUrls;
	private String[] tabResPaths;
	private boolean[] tabStatus;
	private boolean hasToolbar;
	private int[] tabTypes;
	private int actionType; // 未启动时是0
	int tabCount;

	/**
	 * Posting moves the dialog change onto the handler thread even when the caller is the
	 * JavaScript bridge; hide keeps the dialog so a later page start can show it again.
	 */
	private void setDialogVisible(final boolean visiable) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				try {
					if (finished)
						AdLogger.logValues(TAG, "finished, not to show dialog");
					else if (visiable)
						progressDialog.show();
					else
						progressDialog.hide();
				} catch (Exception e) {
					AdLogger.logValues(TAG, e);
				}
			}
		});
	}

	/**
	 * Sends "{}" when there is no toolbar; with one, it adds the log URL, the type values from tab
	 * slots 0, 3 and 4, and actionType. Clearing bannerAV afterwards means a second call does
	 * nothing.
	 */
	private void finishBannerAd() {
		if (bannerAV != null) {
			JSONObject statJson = new JSONObject();
			try {
				if (hasToolbar) {
					JSONObject extraToolbar = new JSONObject();
					extraToolbar.put("logurl", tabClickUrls[0]);
					extraToolbar.put("toolbar", tabTypes[0]);
					extraToolbar.put("search", tabTypes[3]);
					extraToolbar.put("sms", tabTypes[4]);
					extraToolbar.put("at", actionType);
					statJson.put("toolbarLog", extraToolbar);
				}
			} catch (JSONException e) {
				AdLogger.logError(e);
			}

			AdContainer adContainer = bannerAV.getContainer();
			adContainer.setInited(true);
			adContainer.onLandingPageFinish(statJson.toString());
			AdLogger.logValues(new Object[] { TAG, statJson.toString() });
			bannerAV = null;
		}
	}

	/**
	 * finished is set before dismiss inside the same posted task, so setDialogVisible tasks posted
	 * after this one are ignored and cannot bring the dialog back.
	 */
	final void markFinishedAndDismiss() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					finished = true;
					progressDialog.dismiss();
				} catch (Exception e) {
					AdLogger.logValues(TAG, e);
				}
			}
		});
	}

	/**
	 * With isPkg the argument is a package name; otherwise it is an APK path, resolved through the
	 * cache or by parsing the archive. A failed parse is not cached and returns false. Null or
	 * empty names return false, and GET_UNINSTALLED_PACKAGES also matches apps removed with their
	 * data kept.
	 */
	public boolean checkApkInstalled(Context ctx, String ultimatePkg,
			boolean isPkg) {
		String packageNameL = isPkg ? ultimatePkg : //
				apkPackageCache.get(ultimatePkg);
		if (packageNameL == null && !isPkg) {
			PackageInfo pi = null;
			try {
				pi = activity.getPackageManager()
						.getPackageArchiveInfo(ultimatePkg, 0);
			} catch (Exception e) {
			}
			if (pi != null) {
				packageNameL = pi.packageName;
				apkPackageCache.put(ultimatePkg, packageNameL);
			}
		}
		boolean result = false;
		if (packageNameL != null && !"".equals(packageNameL)) {
			try {
				ctx.getPackageManager().getApplicationInfo(packageNameL,
						PackageManager.GET_UNINSTALLED_PACKAGES);
				result = true;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return result;
	}

	/**
	 * 创建Activity,创建WebView
	 * 
	 * @param savedInstanceState
	 *            状态存储
	 */
	public void onCreate(Bundle savedInstanceState) {
		AdLogger.logValues(new Object[] { TAG, "onCreate" });

		try {
			this.tabClickUrls[0] = activity.getIntent().getStringExtra(
					"logUrl");
			this.tabClickUrls[1] = activity.getIntent().getStringExtra(
					"weiboUrl");
			this.tabClickUrls[2] = activity.getIntent().getStringExtra(
					"mapUrl");
			this.tabClickUrls[3] = activity.getIntent().getStringExtra(
					"searchUrl");
			this.tabClickUrls[4] = activity.getIntent().getStringExtra(
					"smsUrl");
			this.actionType = activity.getIntent().getIntExtra("action_type",
					0);
			this.tabResPaths[0] = ""; // this tab is not exist
			this.tabResPaths[1] = "/res/__toolbar_weibo_tab";
			this.tabResPaths[2] = "/res/__toolbar_map_tab";
			this.tabResPaths[3] = "/res/__toolbar_search_tab";
			this.tabResPaths[4] = "/res/__toolbar_sms_tab";

			// A tab counts only when its URL is neither null nor "" and its resource path is not
			// ""; slot 0 has an empty path and never counts, so map and SMS URLs alone give
			// tabCount 2.
			for (int i = 0; i < this.tabClickUrls.length; i++) {
				if ("".equals(this.tabClickUrls[i]) == false
						&& this.tabClickUrls[i] != null
						&& "".equals(this.tabResPaths[i]) == false) {
					this.tabCount++;
					AdLogger.logMessage("AppActivity tabClkUrl[" + i + "]="
							+ this.tabClickUrls[i]);
				}
			}
			AdLogger.logValues(new Object[] { TAG, "onCreate " + this.tabCount });
			if (this.tabCount > 0) {
				this.hasToolbar = true;
			} else {
				this.hasToolbar = false;
			}

		} catch (Exception e) {
			// Any failure while reading the Intent drops the toolbar, whatever tabCount had
			// reached.
			this.hasToolbar = false;
			AdLogger.logValues(new Object[] { TAG,
					"exception when getIntent" });
		}

		try {
			// The location client is first loaded reflectively through the proxy class loader, and
			// the directly linked class is used only if that fails.
			locationClient = (LocationClient) AdView.getProxyLoader().loadClass("com.baidu.location.LocationClient")
					.getConstructor(Context.class).newInstance(
							activity.getApplication());
		} catch (Exception e) {
			AdLogger.logMessage("AppActivity:宿主app没有嵌入百度地图定位api");
			locationClient = new LocationClient(activity.getApplication());
		}

		// requestWindowFeature has to run before setContentView below, or Android throws.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 进度窗
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage("按返回键退出");
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				try {
					AdLogger.logValues(TAG, "ProcessDialog", progressDialog
							.isShowing(), event.getAction(), webView
							.canGoBack(), keyCode, "/", KeyEvent.KEYCODE_BACK);
					// Only a back key-down while the dialog shows ends the page; other keys return
					// false and go on to normal dialog handling.
					if (KeyEvent.KEYCODE_BACK == keyCode
							&& progressDialog.isShowing()
							&& event.getAction() == KeyEvent.ACTION_DOWN) {
						AdLogger.logValues(new Object[] { TAG, "ProcessDialog BACK" });
						markFinishedAndDismiss();
						activity.finish();
						return true;
					}
				} catch (Exception e) {
					AdLogger.logValues(TAG, e);
				}
				return false;
			}
		});

		this.webView = new BaseWebView(activity, false, true);

		RelativeLayout rlLayout = new RelativeLayout(activity);
		LayoutParams webViewParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		rlLayout.addView(webView, webViewParams);

		// The close button is shown unless the Intent explicitly passes close=false.
		if (activity.getIntent().getBooleanExtra("close", true))
			addCloseButton(rlLayout);

		if (this.hasToolbar) {
			ToolBar tb = new ToolBar(activity,
					tabClickUrls, tabResPaths, tabStatus, this.hasToolbar,
					tabTypes, this.tabCount);

			tb.attachTo(rlLayout);
			AdLogger.logMessage("new ToolBar " + tabCount);
		}

		activity.setContentView(rlLayout);

		activity.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// webView接受js消息
		webView.addJavascriptInterface(new JsInterface(), "MobadsSdk");

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onLoadResource(WebView view, String url) {
				try {

					WebView.HitTestResult htr = view.getHitTestResult();
					AdLogger.logValues(TAG, "onLoadResource", htr, url);

					// A hit-test type above 0 means the load follows a user touch; only those
					// resources are checked, and external ones stop the WebView load after being
					// handed off.
					if (htr != null && htr.getType() > 0)
						handleBrowserUrl(view, url, new Runnable() {
							@Override
							public void run() {
								webView.stopLoading();
							}
						}, new Runnable() {
							@Override
							public void run() {
							}
						});
				} catch (Exception e) {
					AdLogger.logValues(TAG, e);
				}
			}

			// 页面结束动画结束
			@Override
			public void onPageFinished(WebView view, String url) {
				try {
					AdLogger.logValues(new Object[] { TAG, "onPageFinished url:"
							+ url });
					setDialogVisible(false);
				} catch (Exception e) {
					AdLogger.logValues(TAG, e);
				}
				super.onPageFinished(view, url);
			}

			// 页面开始加载调用，动画开始
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				try {
					AdLogger.logValues(new Object[] { TAG, "onPageStarted" });
					setDialogVisible(true);
				} catch (Exception e) {
					AdLogger.logValues(TAG, e);
				}
			}

			// 重写后不调用系统处理
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {
				try {
					AdLogger.logValues(new Object[] { TAG,
							"shouldOverrideUrlLoading " + url });
					// The method always returns true, so the WebView never navigates by itself;
					// internal URLs are reloaded here through loadUrlSafely with the dialog shown.
					handleBrowserUrl(view, url, null, new Runnable() {
						@Override
						public void run() {
							setDialogVisible(true);
							loadUrlSafely(webView, url);
						}
					});
				} catch (Exception e) {
					AdLogger.logValues(TAG, e);
				}
				return true;
			}
		});

		// An external start URL is handed to another app and the landing activity finishes at
		// once; an internal one loads in the WebView.
		final String stringExtra = activity.getIntent().getStringExtra("curl");
		handleBrowserUrl(webView, stringExtra, new Runnable() {
			@Override
			public void run() {
				activity.finish();
			}
		}, new Runnable() {
			@Override
			public void run() {
				setDialogVisible(true);
				loadUrlSafely(webView, stringExtra);

			}
		});

	}

	public boolean onCreateOptionsMenu(Menu menu) {
		menu.addSubMenu(menuGroupId, menuRefreshId, 0, "刷新");
		menu.addSubMenu(menuGroupId, menuForwardId, 0, "前进");
		menu.addSubMenu(menuGroupId, menuExitId, 0, "退出");
		return true;
	}

	/**
	 * Each step sits in one try, so a failure skips the rest of the teardown, while finishBannerAd
	 * still runs after it.
	 */
	public void onDestroy() {
		try {
			webView.setVisibility(View.GONE);
			AdLogger.logValues(new Object[] { TAG, "onDestroy" });
			this.locationClient.stop();
			webView.stopLoading();
			webView.destroy();
		} catch (Exception e) {
			AdLogger.logValues(TAG, e);
		}

		finishBannerAd();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			AdLogger.logValues(TAG, (keyCode) + "|" + event, webView
					.canGoBack());
			// Back walks the WebView history first and finishes only at its start; the R key
			// reloads. Both return true to consume the key.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (this.webView.canGoBack()) {
					this.webView.goBack();
				} else {
					this.activity.finish();
				}
				return true;
			} else {
				if (keyCode == KeyEvent.KEYCODE_R) {
					this.webView.reload();
					return true;
				}
			}
		} catch (Exception e) {
			AdLogger.logValues(TAG, e);
		}

		return false;
	}

	/**
	 * Returns false even after handling an item.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch (item.getItemId()) {
			case menuRefreshId:
				this.webView.reload();
				break;
			case menuForwardId:
				if (webView.canGoForward())
					this.webView.goForward();
				break;
			case menuExitId:
				this.activity.finish();
				break;
			}
		} catch (Exception e) {
			AdLogger.logValues(TAG, e);
		}
		return false;
	}

	/**
	 * 弹出dialog隐藏掉
	 */
	protected void onPause() {
		try {
			AdLogger.logValues(new Object[] { TAG, "onPause" });
			// dismiss here leaves finished unchanged, so a later page start can show the dialog
			// again.
			progressDialog.dismiss();
		} catch (Exception e) {
			AdLogger.logValues(TAG, e);
		}
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// Index 1 is the forward item because it was the second one added in onCreateOptionsMenu.
		MenuItem forward = menu.getItem(1);
		forward.setEnabled(this.webView.canGoForward());
		return true;
	}

}
