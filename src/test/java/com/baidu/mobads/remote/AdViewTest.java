/*
 * Robolectric tests for AdView and the WebView container it holds. They cover loading the ad page
 * and its config script on layout, the page's "MobadsSdk" bridge reaching the host callback, play
 * waiting for the page to report loaded, links opening a browser, fireEvent quoting, and which
 * placeholder views are removed when an AdView is attached. A shadow records every url any WebView
 * loads into one static list, and setUp fixes the device ANDROID_ID so the config script can be
 * checked for it.
 */
package com.baidu.mobads.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdViewTest.RecordingWebView.class)
public class AdViewTest {
    /** Keeps every url a WebView loads, in order. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so it is shared by every WebView and survives between tests; a test that counts
         * loads clears it first.
         */
        static final List<String> loaded = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            loaded.add(url);
            // Calling super keeps ShadowWebView's own tracking, so getLastLoadedUrl still works in
            // the other tests.
            super.loadUrl(url);
        }
    }

    private Activity host;
    private final List<String> methods = new ArrayList<>();
    private AdView adView;
    private AdContainer container;
    private ShadowWebView page;

    @Before
    public void setUp() {
        // With a fixed ANDROID_ID, the config script must contain "SN":"dev-1".
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dev-1");
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // The callback keeps the "method" string from each message's data bundle, so tests can
        // compare what the page asked for.
        adView = new AdView(host, (Message msg) -> methods.add(msg.getData().getString("method")), false, 0, "app-1");
        host.setContentView(adView);
        container = adView.getContainer();
        // The container is itself a WebView, so its shadow gives the bridge, the client and the
        // last loaded url.
        page = shadowOf(container);
    }

    private JsInterface bridge() {
        // The object the page sees under the name "MobadsSdk"; getJsInterface in other tests
        // returns the same kind.
        return (JsInterface) page.getJavascriptInterface("MobadsSdk");
    }

    @Test
    public void layoutLoadsAdPageThenConfigData() {
        RecordingWebView.loaded.clear();
        // A first layout at 320x50 must load exactly two urls: the ad page, then a javascript: url
        // carrying the config.
        container.onLayout(true, 0, 0, 320, 50);
        assertEquals(2, RecordingWebView.loaded.size());
        assertEquals("https://ads.example/ads/index.htm", RecordingWebView.loaded.get(0));
        String config = RecordingWebView.loaded.get(1);
        // The config is passed as a javascript: url that assigns a window variable, with APPSID,
        // PACK and SN among its keys.
        assertTrue(config, config.startsWith("javascript:(function(){window._confDataWhileNoNative ="));
        for (String key : new String[]{"\"APPSID\":\"app-1\"", "\"PACK\":\"" + host.getPackageName(), "\"SN\":\"dev-1\""}) {
            assertTrue(config, config.contains(key));
        }
        // A second layout must load nothing new.
        container.onLayout(true, 0, 0, 320, 50);
        assertEquals("loads once", 2, RecordingWebView.loaded.size());
        // Building another AdView with the third argument true adds loads to the shared list; the
        // one at index 3 must equal the first container's config script.
        new AdView(host, null, true, 0, "app-1");
        assertEquals("a preloaded page gets its config", config, RecordingWebView.loaded.get(3));
    }

    @Test
    public void pageActionsReachHostCallback() {
        // No looper idle is needed, so listenerAction reaches the callback synchronously.
        bridge().listenerAction("onAdClick");
        assertEquals(List.of("onAdClick"), methods);
    }

    @Test
    public void playWaitsForPageLoaded() {
        // Before onLoaded, play loads no url at all.
        container.play();
        assertEquals(null, page.getLastLoadedUrl());
        bridge().onLoaded();
        // Once onLoaded has run, play loads the page's play call as a javascript: url.
        container.play();
        assertEquals("javascript:(function(){baidu.mobads.Interface.play();})()", page.getLastLoadedUrl());
    }

    @Test
    public void linkOpensBrowser() {
        // Returning true means the WebView does not load the link; an ACTION_VIEW intent for the
        // same url is started instead.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(container, "http://ads.example/land"));
        Intent intent = shadowOf(host.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://ads.example/land", intent.getDataString());
    }

    @Test
    public void fireEventEscapesQuotes() {
        bridge().fireEvent("ok", "it's");
        // fireEvent posts its load to the main looper, so nothing is loaded until the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        // The single quote in the value is escaped as \' so it cannot end the JavaScript string
        // literal early; the Java literal "it\\'s" is the text it\'s.
        assertEquals("javascript:(function(){baidu.mobads.U.natFireEvent('ok', 'it\\'s')})()", page.getLastLoadedUrl());
    }

    @Test
    public void controllerRemovesOnlyFramePlaceholder() {
        LinearLayout parent = new LinearLayout(host);
        FrameLayout placeholder = new FrameLayout(host);
        parent.addView(placeholder);
        AdView placed = new AdView(host, null, false, 0, "app-1");
        parent.addView(placed);
        host.setContentView(parent);
        // Attaching the AdView runs posted work that removes the FrameLayout sitting before it,
        // leaving the AdView as the only child.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, parent.getChildCount());
        assertSame(placed, parent.getChildAt(0));

        // When the view before a new AdView is an AdView rather than a FrameLayout placeholder,
        // nothing is removed.
        AdView second = new AdView(host, null, false, 0, "app-1");
        parent.addView(second);
        shadowOf(Looper.getMainLooper()).idle();
        // The parent must still hold both AdViews.
        assertEquals("an AdView first is kept", 2, parent.getChildCount());
        assertNotEquals(-1, parent.indexOfChild(second));
    }
}
