package com.baidu.mobads.remote;

import android.content.Context;
import android.os.Handler;
import android.widget.RelativeLayout;

/**
 * The view that the host shows: it holds the ad page (AdContainer) full size, and passes the
 * page's actions to the host's callback.
 */
public class AdView extends RelativeLayout {
    private static AdView instance;

    final int type;
    final boolean isPreLoad;
    private final AdContainer container;
    private final ArController controller;

    public AdView(Context context, Handler.Callback callback, boolean isPreLoad, int type, String appId) {
        super(context);
        this.type = type;
        this.isPreLoad = isPreLoad;
        AdManager.appId = appId;
        instance = this;
        container = new AdContainer(context, isPreLoad, null, this);
        container.setCallback(callback);
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        controller = new ArController(this);
    }

    /** The last AdView made, null before the first. */
    public static AdView getInstance(Context context) {
        return instance;
    }

    /** The loader of these classes; the host's loader is its parent. */
    public static ClassLoader getProxyLoader() {
        return AdView.class.getClassLoader();
    }

    AdContainer getContainer() {
        return container;
    }

    ArController getController() {
        return controller;
    }

    /** Negative types are the video SDK's views. */
    boolean isVideoSdkView() {
        return type < 0;
    }
}
