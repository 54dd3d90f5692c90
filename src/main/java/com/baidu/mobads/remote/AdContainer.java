/*
 * Hosts an ad page in a WebView and connects it to native code. The constructor attaches a JS
 * interface object and a web client. Native events reach the page by loading javascript: URLs, and
 * page events come back through dispatchListenerAction to a Handler.Callback. The page loads in
 * the constructor when the owning AdView preloads, or otherwise on the first qualifying
 * onAttachedToWindow or onLayout. Each load is followed by fillConfigData, which fills a
 * process-wide static JSON config once and injects it into the page.
 */
package com.baidu.mobads.remote;

import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.baidu.mobads.remote.util.AdConstants;
import com.baidu.mobads.remote.util.AdLogger;
import com.baidu.mobads.remote.util.AdUtils;
import com.baidu.mobads.remote.util.BaseWebView;

import java.lang.reflect.Method;

import org.json.JSONObject;

final class AdContainer extends BaseWebView {

    /**
     * Static, so every container in the process shares it; fillConfigData fills it at most once,
     * and later containers reuse the same values.
     */
    static JSONObject sharedConfig;
    /**
     * Constructor flag reported to the page as the AP config entry; the timing of the page load
     * follows adView.isPreLoad instead.
     */
    private final boolean preLoad;
    private Handler.Callback callback;
    /**
     * Default page address, replaced only by a non-null, non-empty constructor argument.
     */
    String url = "https://ads.example/ads/index.htm";
    /**
     * Created on the constructing thread, so messages posted to it run on that thread's Looper.
     */
    private final Handler mHandler = new Handler();
    /**
     * Holds the last color given to the setBackgroundColor override; that override never paints
     * the view itself, which stays transparent.
     */
    private int bgColor;
    private int alpha;
    private int borderColor;
    private final JsInterface jsInterface;
    int adType;
    /**
     * Set only through setInited. While false, play, pause, onDetached, onLandingPageFinish and
     * setBackgroundColor drop their page calls; onVideoPlayEnd does not check it.
     */
    private boolean inited;
    private AdViewListener listener;
    AdView adView;
    /**
     * Makes sure onAttachedToWindow and onLayout together trigger the deferred load at most once.
     * Both paths skip when the owner preloads, because the constructor has already loaded.
     */
    private boolean urlLoaded;

    static {
        sharedConfig = new JSONObject();
    }

    {
        bgColor = 0xff555555;
        alpha = 255;
        borderColor = 0xffffffff;
        adType = 0;
        this.listener = new AdViewListenerAdapter(this);
        this.urlLoaded = false;
    }

    public AdContainer(Context context, boolean isApPreLoaded, String url, AdView owner) {
        super(context, true, owner.type != 0);
        AdLogger.log("AdContainer.constructor");

        this.preLoad = isApPreLoaded;
        if (url != null && !"".equals(url)) this.url = url;

        this.adView = owner;
        // adType copies the owner's type. A value of 1 enables Back navigation inside the page
        // here, and in-WebView link handling in AdContainerWebClient.
        adType = this.adView.type;

        AdLogger.log("AdContainer.Constructor setBackgroundColor(0)");
        // Calls super directly because the override below only records the color and forwards it
        // to the page; this call makes the WebView transparent.
        super.setBackgroundColor(0);

        //disable hardware acceleration
        try {
            // Build.VERSION.SDK is a string, hence parseInt. On API 14 and later, setLayerType is
            // called reflectively to force software rendering. Any failure is logged and the
            // default layer type stays.
            if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                Method mthd = Class.forName("android.view.View").getDeclaredMethod("setLayerType", int.class, Paint.class);
                mthd.setAccessible(true);
                mthd.invoke(this, LAYER_TYPE_SOFTWARE, null);
            }
        } catch (Exception e) {
            AdLogger.log(e);
        }

        this.jsInterface = new JsInterface(this);
        this.jsInterface.setAdView(owner);
        // Added before any loadUrl, because an interface added later only becomes visible to the
        // page after the next page load.
        this.addJavascriptInterface(this.jsInterface, "MobadsSdk");

        AdLogger.log("AdContainer.Constructor after addJavascriptInterface");

        setWebViewClient(new AdContainerWebClient(this));
        AdLogger.log("AdContainer.Constructor after setWebViewClient & parent.isPreLoad:" + owner.isPreLoad);
        // A preloading owner loads the page right away; otherwise the load waits for onLayout or
        // onAttachedToWindow.
        if (this.adView.isPreLoad) {
            AdLogger.log(new Object[]{"AdContainer.Constructor Load from", this.url});
            loadUrl(this, this.url);
            fillConfigData();
        }
    }

    /**
     * Single loader for both page URLs and javascript: calls. A null view is ignored and
     * exceptions are logged, so callers never see a failure.
     */
    private void loadUrl(WebView view, String url) {
        if (view != null) {
            try {
                view.loadUrl(url);
            } catch (Exception ex) {
                AdLogger.log("AdContainer:error in loadUrl");
            }
        }
    }

    //forward a listener event to the callback
    private void dispatchListenerAction(String methodName, Bundle data) {
        // Without a callback the event is dropped. data must be non-null, and the event name is
        // added to it under the method key: sendAction("onAdClick") sends a Bundle holding
        // method=onAdClick. Exceptions thrown by the callback are logged and swallowed.
        if (callback != null) {
            try {
                AdLogger.log("AdView.listenerAction", methodName, data);

                //record to log util
                if (methodName.equals("onAdSwitch"))
                    AdLogger.log(AdUtils.buildParams(new String[]{"show", "true"}));
                else if (methodName.equals("onAdClick"))
                    AdLogger.log(AdUtils.buildParams(new String[]{"click", "true"}));

                Message msg = new Message();
                data.putString("method", methodName);
                msg.setData(data);
                callback.handleMessage(msg);
            } catch (Exception ex) {
                AdLogger.log(ex);
            }
        }
    }

    /**
     * Entry point for events that carry no payload; it supplies an empty Bundle so the method name
     * can be added.
     */
    final void sendAction(String name) {
        dispatchListenerAction(name, new Bundle());
    }

    private boolean hasGoneParent() {
        try {
            boolean hasGoneParent = false;
            // If the walk reaches a parent that is not a View, the cast throws and the catch
            // returns false, the same result as finding no GONE ancestor.
            for (View parent = (View) getParent(); parent != null; parent = (View) parent.getParent()) {
                if (parent.getVisibility() == View.GONE) {
                    hasGoneParent = true;
                    break;
                }
            }
            return hasGoneParent;
        } catch (Exception e) {
            AdLogger.log(new Object[]{"hasParentGoneSetting", "AdContainer没有设置为Gone的父控件"});
        }
        return false;
    }

    private void fillConfigData() {
        try {
            //对config data进行初始化
            if (AdContainer.sharedConfig.opt("SN") == null) {
                AdLogger.log("AdContainer set Confs");
                Context context = this.getContext();
                AdContainer.sharedConfig.putOpt("APPSID", AdManager.getAppId(context));
                AdContainer.sharedConfig.putOpt("APPSEC", AdManager.getAppSec(context));
                AdContainer.sharedConfig.putOpt("PACK", AdManager.getAppPackage(context));
                AdContainer.sharedConfig.putOpt("AP", this.isPreLoad());
                AdContainer.sharedConfig.putOpt("WRAPPER", AdConstants.WRAPPER);
                AdContainer.sharedConfig.putOpt("WRAPPER_VER", AdConstants.WRAPPER_VER);
                AdContainer.sharedConfig.putOpt("N", AdConstants.N_VALUE);
                AdContainer.sharedConfig.putOpt("SN", AdManager.getDeviceId(context));
            }
        } catch (Exception e) {
            AdLogger.log(e);
        } finally {
            // Runs in finally, so the page receives the config even when filling failed, in
            // whatever state the shared object is in.
            this.loadUrl(this, String.format("javascript:(function(){window._confDataWhileNoNative =%s;})()", new Object[]{AdContainer.sharedConfig.toString()}));
            AdLogger.log("AdContainer.javascript:(function(){window._confDataWhileNoNative =%s;})()");
        }
    }

    public void setCallback(Handler.Callback callback) {
        this.callback = callback;
    }

    public void onLandingPageFinish(String url) {
        if (this.isInited()) {
            AdLogger.log("AdContainer.onLPFinish");
            // escapeForJs prepares the URL for the single-quoted JS string literal it is embedded
            // in.
            this.loadUrl(this, String.format("javascript:(function(){baidu.mobads.Interface.onActionFinish('%s');})()", new Object[]{AdUtils.escapeForJs(url)}));
        }
    }

    public void setInited(boolean inited) {
        AdLogger.log("AdView.setInited in sdk");
        this.inited = inited;
    }

    public boolean isPreLoad() {
        return preLoad;
    }

    public JsInterface getJsInterface() {
        return jsInterface;
    }

    public void onVideoPlayEnd(String json) {
        AdLogger.log("AdContainer.onVideoPlayEnd");
        try {
            // An error above zero makes the container visible again, and malformed JSON is only
            // logged. The JSON is forwarded to the page in either case: {"error":3} sets VISIBLE
            // and then reaches the page's onVideoPlayEnd.
            int error = new JSONObject(json).getInt("error");
            if (error > 0) {
                AdLogger.log(new Object[]{"AdContainer.onVideoPlayEnd, error=", Integer.valueOf(error)});
                this.setVisibility(VISIBLE);
            }
        } catch (Exception e) {
            AdLogger.log(e);
        }
        this.loadUrl(this, String.format("javascript:(function(){baidu.mobads.Interface.onVideoPlayEnd('%s');})()", new Object[]{AdUtils.escapeForJs(json)}));
    }

    public int getBorderColor() {
        return borderColor;
    }

    public int getBgAlpha() {
        return alpha;
    }

    public int getMargin() {
        // Always 0.
        return 0;
    }

    Handler getMessageHandler() {
        return mHandler;
    }

    public boolean isInited() {
        return inited;
    }

    /**
     * Like pause and onDetached, this call is dropped rather than queued when it comes before
     * setInited(true).
     */
    public void play() {
        if (this.isInited()) {
            AdLogger.log("AdContainer.play");
            this.loadUrl(this, "javascript:(function(){baidu.mobads.Interface.play();})()");
        }
    }

    public void pause() {
        if (this.isInited()) {
            AdLogger.log("AdContainer.pause");
            this.loadUrl(this, "javascript:(function(){baidu.mobads.Interface.pause();})()");
        }
    }

    public void onDetached() {
        if (this.isInited()) {
            AdLogger.log("AdContainer.onDetached");
            this.loadUrl(this, "javascript:(function(){baidu.mobads.Interface.onDetached();})()");
        }
    }

    AdViewListener getListener() {
        return this.listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // 只在第一次生效
        if (!urlLoaded) {
            // This path loads only when some ancestor is GONE and the owner does not preload;
            // otherwise it returns and leaves the load to onLayout. urlLoaded is set before
            // loading, so neither path repeats the load.
            boolean gone = hasGoneParent();
            AdLogger.log("AdContainer.onAttachedToWindow:" + gone);
            if (!gone || adView.isPreLoad) {
                return;
            }
            urlLoaded = true;
            AdLogger.log(new Object[]{"AdContainer.Constructor.onAttachedToWindow Load from", url});
            loadUrl(this, url);
            fillConfigData();
            // The address is logged only when it does not contain the loopback host.
            if (url.indexOf("127.0.0.1") < 0)
                AdLogger.log(AdUtils.buildParams(new String[]{"url", url}));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = true;
        // For adType 1, Back steps through the WebView's own history and is consumed. Otherwise,
        // or when there is no history, the key gets the default handling.
        if (this.adType == 1 && keyCode == KeyEvent.KEYCODE_BACK
                && this.canGoBack()) {
            this.goBack();
        } else {
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        AdLogger.log(this + " AdContainer.Constructor.onLayout", changed, l, t, r, b);
        // Loads on the first layout pass that reports a change, unless the owner preloaded in the
        // constructor.
        if (!urlLoaded && changed && !adView.isPreLoad) {
            urlLoaded = true;
            AdLogger.log(new Object[]{"AdContainer.Constructor Load from", url});
            loadUrl(this, url);
            fillConfigData();
            if (url.indexOf("127.0.0.1") < 0)
                AdLogger.log(AdUtils.buildParams(new String[]{"url", url}));
        }
    }

    @Override
    public void setBackgroundColor(int bgColor) {
        // Does not call super. The color is stored and, once inited, sent to the page in hex, so
        // 0xff555555 becomes setBgColor(0xff555555).
        this.bgColor = bgColor;
        if (this.isInited()) {
            this.loadUrl(this, String.format("javascript:(function(){baidu.mobads.Interface.setBgColor(0x%x);})()", new Object[]{bgColor}));
        }
    }
}
