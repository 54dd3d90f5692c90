/*
 * Robolectric tests for the ad landing page and its JS bridge. The page is opened through the host
 * proxy activity `com.baidu.mobads.AppActivity`, with an Intent that names the remote
 * `AppActivity` in "remote_activity" and the page URL in "curl". The tests reach into its view
 * tree to click, load and read back script. The WebView is child 0 of the page root, the close
 * control child 1 and the toolbar child 2. On the ad side, an `AdView`'s container `JsInterface`
 * takes action JSON through `setActionUrl`. Results are read from started activities, toast
 * counts, the host callback's recorded method names, or the last script loaded into a WebView.
 * Tests idle the main looper after a bridge call before checking, since the outcome only appears
 * once queued work has run.
 */
package com.baidu.mobads.remote;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.baidu.mobads.remote.util.AdUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The landing page in the host's proxy activity, its JS bridge, and the ad bridge's click actions. */
@RunWith(RobolectricTestRunner.class)
public class LandingPageTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Method names the host callback in `adView` received, in arrival order; it accumulates across
     * calls within a test, which is why counts are taken with `Collections.frequency`.
     */
    private final List<String> hostSaw = new ArrayList<String>();

    /**
     * Runs every main-looper task that is due; without it, posted UI work and evaluated script are
     * not yet visible to the assertions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The proxy activity is addressed by class name, and the real page class travels as a string
     * extra for the proxy to load, with the URL under "curl".
     */
    private Intent landing(String url) {
        return new Intent().setClassName(app, "com.baidu.mobads.AppActivity")
                .putExtra("remote_activity", AppActivity.class.getName()).putExtra("curl", url);
    }

    private static ActivityController<com.baidu.mobads.AppActivity> open(Intent intent) {
        // `setup()` drives create, start, resume and visible, so the page has already loaded its
        // URL when this returns.
        return Robolectric.buildActivity(com.baidu.mobads.AppActivity.class, intent).setup();
    }

    private static ViewGroup page(Activity a) {
        // The page's root layout is the single child of the content frame; the helpers below index
        // into it.
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static WebView web(Activity a) {
        return (WebView) page(a).getChildAt(0);
    }

    private static AppActivity.JsInterface bridge(Activity a) {
        // The landing page registers its bridge under the name "MobadsSdk", so the registered
        // object is fetched by that name and cast to the page's interface type.
        return (AppActivity.JsInterface) shadowOf(web(a)).getJavascriptInterface("MobadsSdk");
    }

    private static String lastJs(Activity a) {
        // Idles first so that script posted to the main looper has been evaluated; the shadow then
        // reports that script as the last loaded URL.
        idle();
        return shadowOf(web(a)).getLastLoadedUrl();
    }

    private AdView adView() {
        // The handler stores the "method" string from each message's data and returns true; the
        // remaining constructor arguments are passed as they stand.
        return new AdView(Robolectric.setupActivity(Activity.class), msg -> {
            hostSaw.add(msg.getData().getString("method"));
            return true;
        }, false, 1, "app");
    }

    /**
     * Builds a network-provider fix with 30 m accuracy, stamped with the current elapsed realtime.
     */
    private static Location fix(double lat, double lon) {
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(30);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    @Test
    public void adClickOpensLandingPageWhoseToolbarCountsTapsForTheBanner() {
        AdView ad = adView();
        // Lenient JSON with single-quoted strings: url is the page itself, and the weibo, search
        // and sms entries are the toolbar targets.
        ad.getContainer().getJsInterface().setActionUrl("{act:1,inapp:true,close:true,url:'http://127.0.0.1/lp',"
                + "weiboUrl:'http://127.0.0.1/wb',searchUrl:'http://127.0.0.1/s',smsUrl:'sms:10086'}");
        idle();
        // The click starts the proxy through the application context, so the Intent is taken from
        // the application shadow and then used to build the page.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), started.getStringExtra("remote_activity"));
        ActivityController<com.baidu.mobads.AppActivity> c = open(started);
        Activity lp = c.get();
        assertEquals("http://127.0.0.1/lp", shadowOf(web(lp)).getLastLoadedUrl());

        // The toolbar has three buttons, and the third one starts an activity whose data is the
        // sms target.
        ViewGroup bar = (ViewGroup) page(lp).getChildAt(2);
        assertEquals(3, bar.getChildCount());
        bar.getChildAt(2).performClick();
        assertEquals("sms:10086", shadowOf(app).getNextStartedActivity().getDataString());

        // Child 1 of the page root finishes the activity when clicked.
        page(lp).getChildAt(1).performClick();
        assertTrue(lp.isFinishing());
        // The report is only sent once the lifecycle reaches destroy. After it, the ad container's
        // last script carries `onActionFinish` with `toolbarLog`. One sms tap gives toolbar 1, sms
        // 1 and search 0.
        c.pause().stop().destroy();
        String js = shadowOf(ad.getContainer()).getLastLoadedUrl();
        assertTrue(js, js.contains("onActionFinish") && js.contains("toolbarLog")
                && js.contains("\\\"toolbar\\\":1,\\\"search\\\":0,\\\"sms\\\":1,\\\"at\\\":1"));
    }

    @Test
    public void externalVideoGoesToViewerAndEndsThePage() {
        Activity lp = open(landing("http://127.0.0.1/clip.mp4")).get();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        assertTrue(lp.isFinishing());
    }

    @Test
    public void linksMenuAndBackKeyActOnTheWebView() {
        Activity lp = open(landing("http://127.0.0.1/a")).get();
        WebView w = web(lp);
        WebViewClient client = shadowOf(w).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(w, "http://127.0.0.1/song.mp3"));
        assertEquals("audio/*", shadowOf(app).getNextStartedActivity().getType());
        assertEquals("http://127.0.0.1/a", shadowOf(w).getLastLoadedUrl());
        // An ordinary link is loaded into the same WebView rather than handed to another app.
        client.shouldOverrideUrlLoading(w, "http://127.0.0.1/b");
        assertEquals("http://127.0.0.1/b", shadowOf(w).getLastLoadedUrl());
        shadowOf(w).pushEntryToHistory("http://127.0.0.1/a"); // what a real WebView records on each load
        shadowOf(w).pushEntryToHistory("http://127.0.0.1/b");

        // With history behind the current entry, BACK calls `goBack` and consumes the key instead
        // of finishing the page.
        assertTrue(lp.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(w).getGoBackInvocations());
        assertFalse(lp.isFinishing());
        // The menu items act by index: 0 reloads, 1 goes forward and 2 closes the page, as the
        // clicks below show.
        Menu menu = new RoboMenu(lp);
        assertTrue("menu shown", lp.onCreateOptionsMenu(menu) && lp.onPrepareOptionsMenu(menu));
        assertTrue("forward enabled after back", menu.getItem(1).isEnabled());
        shadowOf(lp).clickMenuItem(1);
        assertEquals(1, shadowOf(w).getGoForwardInvocations());
        shadowOf(lp).clickMenuItem(0);
        assertEquals(1, shadowOf(w).getReloadInvocations());
        assertFalse(lp.isFinishing());
        shadowOf(lp).clickMenuItem(2);
        assertTrue(lp.isFinishing());
    }

    @Test
    public void currentPositionFiresTheFixOrNoPermission() {
        Activity lp = open(landing("http://127.0.0.1/a")).get();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(39.9, 116.4));
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION);
        bridge(lp).getCurrentPosition("ok", "fail", "{}");
        String js = lastJs(lp);
        assertTrue(js, js.contains("natFireEvent('ok', '{") && js.contains("\"longitude\":116.4")
                && js.contains("\"latitude\":39.9"));

        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        bridge(lp).getCurrentPosition("ok", "fail", "{}");
        assertTrue(lastJs(lp).contains("natFireEvent('fail', 'no permission')"));
    }

    @Test
    public void watchPositionFiresEachFixUntilClearWatch() {
        Activity lp = open(landing("http://127.0.0.1/a")).get();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        bridge(lp).watchPosition("ok", "fail", "{}");
        // Lets the posted watch registration run before the first fix is simulated.
        idle();
        shadowOf(lm).simulateLocation(fix(30.5, 114.3));
        assertTrue(lastJs(lp).contains("\"latitude\":30.5"));
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS); // past the client's 5 s update interval
        shadowOf(lm).simulateLocation(fix(31.5, 114.3));
        assertTrue(lastJs(lp).contains("\"latitude\":31.5"));

        bridge(lp).clearWatch();
        idle();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        shadowOf(lm).simulateLocation(fix(22.5, 113.9));
        assertTrue(lastJs(lp).contains("\"latitude\":31.5"));
    }

    @Test
    public void clickActionsOfBothBridges() throws Exception {
        JsInterface ads = adView().getContainer().getJsInterface();
        // The PHONE launch type with a tel URL becomes an `ACTION_VIEW` Intent carrying that URL
        // as its data.
        ads.setActionUrl("{act:" + LaunchType.PHONE.getValue() + ",url:'tel:10086'}");
        idle();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("tel:10086", view.getDataString());

        // Action 2 with inapp true starts an in-app download, shown by one toast. Toast counts
        // accumulate over the test, so the landing page's download brings the total to 2.
        ads.setActionUrl("{act:2,inapp:true,url:'http://127.0.0.1/a.apk',title:'a',pk:'com.example.a'}");
        idle();
        assertEquals("DownloaderTask's start toast", 1, ShadowToast.shownToastCount());
        AppActivity.JsInterface lp = bridge(open(landing("http://127.0.0.1/a")).get());
        lp.setActionUrl("{act:2,inapp:true,url:'http://127.0.0.1/b.apk',title:'b',pk:'com.example.b'}", "");
        idle();
        assertEquals(2, ShadowToast.shownToastCount());

        String vurl = "http://127.0.0.1/v.mp4";
        // Creates the file that `AdUtils.resolvePath` maps the video URL to, so a local copy
        // exists before the action 3 requests are sent.
        assertTrue(new File(AdUtils.resolvePath(app, vurl)).createNewFile());
        // Action 3 carries the video ad JSON as a nested string in url, with type "rm" and an
        // empty phone.
        String video = "{act:3,inapp:false,url:\"{id:'1',curl:'http://127.0.0.1/c',clklogurl:'http://127.0.0.1/l',vurl:'"
                + vurl + "',phone:'',type:'rm',w_picurl:'http://127.0.0.1/p.png'}\"}";
        ads.setActionUrl(video);
        idle();
        // Each bridge's action 3 adds one `onVideoStart` to the host's list, so the count goes
        // from 1 to 2.
        assertEquals(1, Collections.frequency(hostSaw, "onVideoStart"));
        lp.setActionUrl(video, "");
        idle();
        assertEquals(2, Collections.frequency(hostSaw, "onVideoStart"));
    }
}
