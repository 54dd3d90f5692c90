package com.baidu.mobads.remote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.webkit.JavascriptInterface;

import com.baidu.mobads.remote.util.AdLogger;
import com.baidu.mobads.remote.util.AdUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ad page's bridge, added to the page as "MobadsSdk".
 */
public class JsInterface {
    private final AdContainer container;
    private AdView adView;

    JsInterface(AdContainer container) {
        this.container = container;
    }

    void setAdView(AdView adView) {
        this.adView = adView;
    }

    /** Fires a native event of type with data at the page. */
    public void fireEvent(String type, String data) {
        AdLogger.log("JsInterface.fireEvent", type, data);
        final String js = String.format("javascript:(function(){baidu.mobads.U.natFireEvent('%s', '%s')})()",
                AdUtils.escapeForJs(type), AdUtils.escapeForJs(data));
        container.getMessageHandler().post(new Runnable() {
            public void run() {
                container.loadUrl(js);
            }
        });
    }

    @JavascriptInterface
    public void onLoaded() {
        container.setInited(true);
    }

    @JavascriptInterface
    public void listenerAction(String name) {
        container.sendAction(name);
    }

    TurnplateIcon turnplateIcon;

    /** Shows the floating icon ad of json ("dataLogUrl", "ads") once its icons are fetched. */
    @JavascriptInterface
    public void showIcon(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            JSONArray ads = obj.getJSONArray("ads");
            String dataLogUrl = obj.getString("dataLogUrl");
            if (turnplateIcon == null) turnplateIcon = new TurnplateIcon(container.getContext());
            if (turnplateIcon.updating) return;
            turnplateIcon.updating = true;
            turnplateIcon.dataLogUrl = dataLogUrl;
            new IconPrepareTask(turnplateIcon, ads, (Activity) container.getContext()).execute();
        } catch (Exception e) {
            AdLogger.log("JsInterface.showIcon", e);
        }
    }

    private LocationHelper locationHelper;

    private LocationHelper locationHelper() {
        if (locationHelper == null)
            locationHelper = new LocationHelper(container.getContext(), container.getMessageHandler(), this);
        return locationHelper;
    }

    /** One position (buildPositionJson's JSON) for the page's event; options as the geolocation API's. */
    @JavascriptInterface
    public void getCurrentPosition(String options, String event) {
        locationHelper().getCurrentPosition(options, event);
    }

    @JavascriptInterface
    public void watchPosition(String options, String event) {
        locationHelper().watchPosition(options, event);
    }

    @JavascriptInterface
    public void clearWatch() {
        locationHelper().clearWatch();
    }

    /** Takes or picks a picture in the proxy activity (ImageActivity); opt is its JSON. */
    @JavascriptInterface
    public void takePicture(String token, String opt) {
        Context context = container.getContext();
        ImageServer.startOnce(AdUtils.getImageDir(true, context));
        ImageActivity.jsInterface = this;
        Intent intent = new Intent().setClassName(context, "com.baidu.mobads.AppActivity");
        intent.putExtra("remote_activity", ImageActivity.class.getName());
        intent.putExtra("token", token);
        intent.putExtra("opt", opt);
        context.startActivity(intent);
    }

    /**
     * The ad's click, the landing page's JSON ("act", "url", "inapp", "title", "pk", "close" and the
     * toolbar's urls): the in-app landing page, a download, the pooled video or the browser.
     */
    @JavascriptInterface
    public void setActionUrl(final String json) {
        AdLogger.log("JsInterface.setActionUrl", json);
        container.getMessageHandler().post(new Runnable() {
            public void run() {
                try {
                    startAction(json);
                } catch (Exception e) {
                    AdLogger.log("JsInterface.setActionUrl", e);
                }
            }
        });
    }

    private void startAction(String cmd) throws JSONException {
        Context context = container.getContext();
        JSONObject json = new JSONObject(cmd);
        int act = json.getInt("act");
        String url = json.getString("url");
        boolean inApp = json.optBoolean("inapp", false);
        switch (LaunchType.fromCode(act)) {
        case VIDEO:
            VideoAd videoAd = VideoPool.getInstance(context).getVideoAd(url);
            if (videoAd != null) new VideoAdLauncher(context, videoAd);
            break;
        case PHONE:
        case MAIL:
        case SMS:
            AdUtils.openBrowser(context, url);
            break;
        case RM:
            break;
        case DL:
            if (inApp) new DownloaderTask(context, url, json.optString("title"), json.optString("pk"), cmd);
            else AdUtils.openBrowser(context, url);
            break;
        default:
            if (inApp && AdUtils.canOpenInApp(context)) {
                Intent intent = new Intent().setClassName(context, "com.baidu.mobads.AppActivity");
                intent.putExtra("remote_activity", AppActivity.class.getName());
                intent.putExtra("curl", url);
                intent.putExtra("close", json.optBoolean("close", false));
                for (String key : new String[]{"logUrl", "weiboUrl", "mapUrl", "searchUrl", "smsUrl"})
                    intent.putExtra(key, json.optString(key));
                intent.putExtra("action_type", act);
                AppActivity.bannerAV = adView;
                context.startActivity(intent);
            } else AdUtils.openBrowser(context, url);
        }
    }

    /** Caches the video (and, for "video" ads, the picture) of the ad json in the background. */
    @JavascriptInterface
    public void setVideoAd(String json) {
        VideoPool.getInstance(container.getContext()).setVideoAd(json);
    }

    /** True when the files of the ad json are cached. */
    @JavascriptInterface
    public boolean hasValidVideo(String json) {
        return VideoPool.getInstance(container.getContext()).hasValidVideo(json);
    }

    /** Shows the cached ad json as a float ad of type (2 interstitial, 3 pause, 4 view switch) at the given place. */
    @JavascriptInterface
    public void showVideoAd(final String json, final int type, final int left, final int top, final int width, final int height) {
        final Activity activity = (Activity) container.getContext();
        container.getMessageHandler().post(new Runnable() {
            public void run() {
                try {
                    VideoAd ad = VideoPool.getInstance(activity).getVideoAd(json);
                    VideoFloatView view = new VideoFloatView(activity, type, ad, width, height);
                    MultiFuncService.getInstance(activity).showInFloatView(activity, view,
                            new Rect(left, top, left + width, top + height));
                } catch (Exception e) {
                    AdLogger.log("JsInterface.showVideoAd", e);
                }
            }
        });
    }

    /** The recorded download state of pkg (0 none, 1 downloading, 3 done, 4 failed, 5 file deleted); urlHash: AdUtils.hashUrl of the download. */
    @JavascriptInterface
    public int getAppStatus(String pkg, String urlHash) {
        return DownloaderTask.getAppStatus(container.getContext(), pkg, urlHash);
    }
}
