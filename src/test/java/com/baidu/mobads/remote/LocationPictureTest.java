/*
 * Robolectric tests for location, picture taking, float views and video preload, all driven
 * through an ad container's `JsInterface`. `setUp` reserves a free loopback port for
 * `AdConstants.serverPort`, builds a host activity and `AdView`, and keeps the container's bridge
 * and a shadow `LocationManager`. `tearDown` stops any static `ImageServer` still running.
 * Location calls are checked through the script the container loads. `takePicture` starts the
 * proxy activity hosting `ImageActivity`, which chains camera or gallery and crop through
 * `startActivityForResult`. It returns either base64 image data or a URL served locally on
 * `serverPort`.
 */
package com.baidu.mobads.remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.baidu.mobads.remote.util.AdConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class LocationPictureTest {
    /**
     * Both location permissions, so each test grants or denies them together.
     */
    private static final String[] LOC = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private Application app;
    private Activity host;
    private AdContainer container;
    private JsInterface page;
    private ShadowLocationManager locations;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the OS pick a free port. The socket closes at the end of the block, leaving
        // the port for the image server to bind later.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            AdConstants.serverPort = s.getLocalPort();
        }
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // No host handler is passed, so these tests observe only the container's script and the
        // started activities.
        container = new AdView(host, null, false, 1, "app").getContainer();
        page = container.getJsInterface();
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    @After
    public void tearDown() {
        // `ImageServer.running` is static, so a server started in one test would outlive it.
        // Stopping and clearing it keeps the tests apart.
        if (ImageServer.running != null) ImageServer.running.stop();
        ImageServer.running = null;
    }

    /**
     * Takes longitude first, the reverse of the argument order in `LandingPageTest`'s `fix`.
     */
    private static Location fix(double lon, double lat) {
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLongitude(lon);
        l.setLatitude(lat);
        l.setAccuracy(12f);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    private String lastJs() {
        // Two idle passes, so that work queued by a task run in the first pass has also run before
        // the script is read.
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper();
        return shadowOf(container).getLastLoadedUrl();
    }

    @Test
    public void currentPositionSendsTheFixOnceOrNoPermission() {
        shadowOf(app).denyPermissions(LOC);
        page.getCurrentPosition("{}", "pos");
        String js = lastJs();
        assertTrue(js, js.contains("'pos'") && js.contains("no permission"));

        shadowOf(app).grantPermissions(LOC);
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(116.4, 39.9));
        page.getCurrentPosition("{\"maximumAge\":1000}", "pos");
        js = lastJs();
        // `altitudeAccuracy` is reported as 0 even though the fix sets none, and the escaped quote
        // shows the JSON is nested in a string literal.
        assertTrue(js, js.contains("'pos'") && js.contains("116.4") && js.contains("39.9") && js.contains("altitudeAccuracy\\\":0"));
        locations.simulateLocation(fix(10.5, 20.5));
        // A fix simulated after the first answer is not reported, because the request is over once
        // it answers.
        assertFalse("one fix ends the request", lastJs().contains("10.5"));
    }

    @Test
    public void malformedFixGivesError() {
        LocationHelper helper = new LocationHelper(app, new Handler(), page);
        // Content that has only a radius and no coordinates makes `buildPositionJson` return JSON
        // with an "error" key rather than throw.
        assertTrue(helper.buildPositionJson("{\"content\":{\"radius\":3}}").contains("\"error\""));
    }

    @Test
    public void watchReportsEachMoveUntilClearWatch() {
        shadowOf(app).grantPermissions(LOC);
        page.watchPosition("{\"maximumAge\":0}", "watch");
        // Drains the looper here only so the watch registration is in place before the first
        // simulated move.
        lastJs();
        locations.simulateLocation(fix(101.25, 31.5));
        String js = lastJs();
        assertTrue(js, js.contains("'watch'") && js.contains("101.25") && js.contains("31.5"));
        locations.simulateLocation(fix(102.75, 32.5));
        js = lastJs();
        assertTrue(js, js.contains("102.75") && js.contains("32.5"));
        page.clearWatch();
        lastJs();
        locations.simulateLocation(fix(103.5, 33.5));
        // After `clearWatch`, a further move loads no new script, so the last script equals the
        // one from the second move.
        assertEquals(js, lastJs());
    }

    /**
     * Asserts that the started Intent is the proxy carrying `ImageActivity` and the token, then
     * creates the proxy only; its `onCreate` launches the camera or gallery.
     */
    private Activity takePicture(String token, String opt) {
        page.takePicture(token, opt);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals("com.baidu.mobads.AppActivity", started.getComponent().getClassName());
        assertEquals(ImageActivity.class.getName(), started.getStringExtra("remote_activity"));
        assertEquals(token, started.getStringExtra("token"));
        return Robolectric.buildActivity(com.baidu.mobads.AppActivity.class, started).create().get();
    }

    /**
     * Pops the next `startActivityForResult` call. The request codes used here are 1 for the
     * camera, 2 for the gallery and 3 for the crop.
     */
    private IntentForResult next(Activity proxy, String action, int requestCode) {
        IntentForResult r = shadowOf(proxy).getNextStartedActivityForResult();
        assertEquals(action, r.intent.getAction());
        assertEquals(requestCode, r.requestCode);
        return r;
    }

    private static Bitmap picture() {
        // An 8x8 solid bitmap, matching the targetWidth and targetHeight of 8 asked for in the
        // options.
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        return b;
    }

    @Test
    public void cameraThenCropReturnsBase64() {
        // sourceType 1 picks the camera and destinationType 0 returns the picture as base64 in the
        // script.
        Activity proxy = takePicture("tk1", "{\"sourceType\":1,\"destinationType\":0,\"targetWidth\":8,\"targetHeight\":8,\"saveToPhotoAlbum\":false}");
        MultiFuncService.getInstance(host).videoPreLoad(host, "preload"); // a later AdView: the picture still goes to the asking page
        IntentForResult camera = next(proxy, "android.media.action.IMAGE_CAPTURE", 1);
        // A camera result with no Intent leaves the proxy waiting instead of ending the flow.
        shadowOf(proxy).receiveResult(camera.intent, Activity.RESULT_OK, null); // a camera that returns no intent
        assertFalse(proxy.isFinishing());
        shadowOf(proxy).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture()));
        // A bitmap in the "data" extra moves on to crop, and outputX is taken from targetWidth
        // (8).
        IntentForResult crop = next(proxy, "com.android.camera.action.CROP", 3);
        assertEquals(8, crop.intent.getIntExtra("outputX", 0));
        shadowOf(proxy).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture()));
        String js = lastJs();
        // base64 of the PNG signature
        assertTrue(js, js.contains("'tk1'") && js.contains("iVBORw0KGgo"));
        // The proxy finishes itself after delivering the crop result to the asking page.
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void cancelFinishesSilently_galleryCropServesPngFile() throws Exception {
        String before = lastJs();
        Activity cancelled = takePicture("tk0", "{\"sourceType\":0}");
        IntentForResult pick = next(cancelled, Intent.ACTION_PICK, 2);
        shadowOf(cancelled).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
        // The script is unchanged from before the cancel, so the page gets no callback at all.
        assertEquals(before, lastJs());

        // External storage is reported as mounted before the file-destination run.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity proxy = takePicture("tk2", "{\"sourceType\":0,\"destinationType\":1,\"targetWidth\":8,\"targetHeight\":8,\"saveToPhotoAlbum\":false}");
        pick = next(proxy, Intent.ACTION_PICK, 2);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        Uri chosen = Uri.parse("content://media/external/images/media/7");
        shadowOf(proxy).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        IntentForResult crop = next(proxy, "com.android.camera.action.CROP", 3);
        // The chosen gallery URI is passed on to the crop Intent as its data.
        assertEquals(chosen, crop.intent.getData());
        shadowOf(proxy).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture()));
        String js = lastJs();
        // In the script, the slash before temp.png shows as a doubled backslash-slash: JSON
        // escapes '/', and the payload is escaped again as a string literal.
        assertTrue(js, js.contains("'tk2'") && js.contains(AdConstants.serverPort + "\\\\/temp.png"));

        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + AdConstants.serverPort + "/temp.png").openConnection();
        assertEquals(200, c.getResponseCode());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
        }
        byte[] png = body.toByteArray();
        // The served body must start with the PNG signature bytes 0x89, 'P', 'N', 'G'.
        assertTrue(png.length > 8 && png[0] == (byte) 0x89 && png[1] == 'P' && png[2] == 'N' && png[3] == 'G');
    }

    @Test
    public void floatViewShowsRemovesAndPreloads() {
        MultiFuncService service = MultiFuncService.getInstance(host);
        ViewGroup decor = (ViewGroup) host.getWindow().getDecorView();
        RelativeLayout layout = new RelativeLayout(host);
        service.showInFloatView(host, layout, null);
        assertSame(decor, layout.getParent());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, layout.getLayoutParams().width);
        service.removeFromFloatView(host, layout);
        assertNull(layout.getParent());

        service.showInFloatView(host, layout, new Rect(10, 20, 110, 70));
        ViewGroup wrapper = (ViewGroup) layout.getParent();
        assertSame(decor, wrapper.getParent());
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        // The rect (10, 20, 110, 70) gives width 110-10=100, height 70-20=50, and margins left 10
        // and top 20.
        assertArrayEquals(new int[]{100, 50, 10, 20}, new int[]{p.width, p.height, p.leftMargin, p.topMargin});
        service.removeFromFloatView(host, layout);
        assertEquals(-1, decor.indexOfChild(wrapper));
        int children = decor.getChildCount();
        service.showInFloatView(host, layout, null); // shown again after removal, then twice with a rect
        service.showInFloatView(host, layout, new Rect(10, 20, 110, 70));
        service.showInFloatView(host, layout, new Rect(10, 20, 110, 70));
        // Three shows after a removal add only one child to the decor, so a later show replaces
        // the earlier float rather than stacking another.
        assertEquals(children + 1, decor.getChildCount());
        assertSame(decor, layout.getParent().getParent());

        // `videoPreLoad` leaves a different `AdView` as the instance for this activity, with type
        // -2.
        service.videoPreLoad(host, "preload");
        AdView preloaded = AdView.getInstance(host);
        assertNotSame(container.getParent(), preloaded);
        assertEquals(-2, preloaded.type);
    }
}
