package com.baidu.mobads.remote;

import android.webkit.JavascriptInterface;

import com.baidu.mobads.remote.util.AdLogger;
import com.baidu.mobads.remote.util.AdUtils;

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
}
