package com.baidu.mobads.example;

import android.os.Looper;
import android.webkit.WebView;

import com.baidu.mobads.remote.JsInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the example host under Robolectric and prints what it sees. A WebView runs no JavaScript
 * here, so the ad page's calls are made on its bridge directly.
 * Run: mvn -q test -Dtest=ExampleHost
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    @Test
    public void run() {
        ExampleHostActivity host = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ShadowWebView page = Shadows.shadowOf((WebView) host.adView.getChildAt(0));
        System.out.println("host app: " + host.getPackageName());
        System.out.println("host shows: " + host.adView.getClass().getSimpleName()
                + " " + host.adView.getWidth() + "x" + host.adView.getHeight());
        JsInterface bridge = (JsInterface) page.getJavascriptInterface("MobadsSdk");
        bridge.onLoaded();
        bridge.listenerAction("onAdShow");
        bridge.listenerAction("onAdClick");
    }
}
