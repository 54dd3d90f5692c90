/*
 * Tests the floating icon that JsInterface.showIcon puts on the activity window. A local NanoHTTPD
 * server answers every path with the bundled PNG and queues each request's path and query, so the
 * tests can wait for icon fetches and for report urls built from the dataLogUrl template. The
 * tests cover attaching the icon once, dragging it inside the window with a snap to the left edge
 * on release, and a tap that opens TurnplateDialog. They also cover choosing an ad behind an
 * AlertDialog, which starts a download or opens a landing page, and cancelling or closing the
 * dialogs.
 */
package com.baidu.mobads.remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import fi.iki.elonen.NanoHTTPD;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FloatingIconTest {
    /**
     * Blocking, so nextRequest can wait for requests made on server threads.
     */
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
    private NanoHTTPD server;
    private String base;
    private Activity activity;
    private JsInterface js;
    private byte[] png;

    @Before
    public void setUp() throws Exception {
        // The same bundled PNG answers every icon request, so each icon decodes.
        try (InputStream in = VideoContainer.getResourceUrl("floating_add_png").openStream()) {
            png = in.readAllBytes();
        }
        server = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession s) {
                // Recorded as "path?query", for example "/log?type=35&b123=1".
                requests.add(s.getUri() + "?" + s.getQueryParameterString());
                return newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(png), png.length);
            }
        };
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        base = "http://127.0.0.1:" + server.getListeningPort();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdView adView = new AdView(activity, null, false, 0, "app");
        activity.setContentView(adView);
        js = adView.getContainer().getJsInterface();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String ad(int act, int id, String title, String url) {
        // Ad JSON whose icon is "/icon<id>.png" and whose package is "p<id>".
        return "{\"act\":" + act + ",\"adid\":" + id + ",\"title\":\"" + title + "\",\"icon\":\"" + base
                + "/icon" + id + ".png\",\"url\":\"" + base + url + "\",\"pk\":\"p" + id + "\"}";
    }

    /** showIcon with two ads, then waits until IconPrepareTask has finished. */
    private TurnplateIcon showIcon() throws Exception {
        // The "{type}" in dataLogUrl is filled per report: tests expect 35 for a tap and 36 for a
        // confirmed ad.
        js.showIcon("{\"dataLogUrl\":\"" + base + "/log?type={type}\",\"ads\":[" + ad(2, 7, "Game", "/app.apk")
                + "," + ad(1, 8, "Shop", "/lp.html") + "]}");
        TurnplateIcon icon = js.turnplateIcon;
        // updating stays true while icons are being fetched; this polls for about five seconds at
        // most.
        for (int i = 0; i < 500 && icon.updating; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(icon.updating);
        // One more idle runs the main-thread work posted when preparation ends.
        shadowOf(Looper.getMainLooper()).idle();
        return icon;
    }

    private void touch(View v, int action, int x, int y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same, with meta state 0.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private String nextRequest() throws InterruptedException {
        String r = requests.poll(5, TimeUnit.SECONDS);
        assertNotNull("no request reached the server", r);
        return r;
    }

    private void layout() {
        View decor = activity.getWindow().getDecorView();
        // The test measures and lays out the decor at window size, because getLeft and getWidth
        // stay 0 until a layout has run.
        int w = AdManager.getWindowWidth(activity), h = AdManager.getWindowHeight(activity);
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, w, h);
    }

    @Test
    public void showIconFetchesIconsAndAttachesOnce() throws Exception {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int children = decor.getChildCount();
        js.showIcon("{\"ads\":[]}"); // no dataLogUrl: ignored, and the next showIcon still runs
        TurnplateIcon icon = showIcon();
        // Icons are fetched in the order the ads are listed.
        assertTrue(nextRequest().startsWith("/icon7.png"));
        assertTrue(nextRequest().startsWith("/icon8.png"));
        assertEquals(2, icon.ads.size());
        assertEquals(2, icon.ads.get(0).act);
        assertNotNull(icon.ads.get(1).icon);
        // Exactly one child is added to the decor, and the icon view sits in a container directly
        // under it.
        assertEquals(children + 1, decor.getChildCount());
        assertSame(decor, icon.iconView.getParent().getParent());
        layout();
        assertEquals(0, icon.iconView.getLeft());
        assertTrue(icon.iconView.getWidth() > 0);

        View first = icon.iconView;
        // A second showIcon reuses the attached view instead of adding another.
        showIcon();
        assertEquals(children + 1, decor.getChildCount());
        assertSame(first, icon.iconView);
    }

    @Test
    public void dragMovesWithinWindowAndSnapsLeft() throws Exception {
        TurnplateIcon icon = showIcon();
        layout();
        View v = icon.iconView;
        int w = v.getWidth(), h = v.getHeight(), top = v.getTop();
        // Moving from (10,200) to (60,230) shifts the view by the same (+50,+30).
        touch(v, MotionEvent.ACTION_DOWN, 10, 200);
        touch(v, MotionEvent.ACTION_MOVE, 60, 230);
        assertEquals(50, v.getLeft());
        assertEquals(top + 30, v.getTop());
        assertEquals(w, v.getWidth());
        // A far move is clamped, so the view's right and bottom edges stop at the window edges and
        // its size is unchanged.
        touch(v, MotionEvent.ACTION_MOVE, 5000, 5000);
        assertEquals(icon.windowWidth, v.getRight());
        assertEquals(icon.windowHeight, v.getBottom());
        assertEquals(icon.windowWidth - w, v.getLeft());
        // A move past the top-left is clamped to 0 on both axes.
        touch(v, MotionEvent.ACTION_MOVE, -5000, 100);
        assertEquals(0, v.getLeft());
        assertEquals(0, v.getTop());
        assertEquals(h, v.getHeight());
        touch(v, MotionEvent.ACTION_MOVE, 200, 200);
        int droppedTop = v.getTop();
        // On release the view snaps to the left edge (leftMargin 0) and keeps the top it was
        // dropped at, which survives the next layout.
        touch(v, MotionEvent.ACTION_UP, 200, 200);
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) v.getLayoutParams();
        assertEquals(0, p.leftMargin);
        assertEquals(droppedTop, p.topMargin);
        layout();
        assertEquals(0, v.getLeft());
        assertEquals(droppedTop, v.getTop());
        // a drag is no tap: no dialog, no report
        assertNull(ShadowDialog.getLatestDialog());
        requests.clear();
        // 200 ms gives any report time to reach the server.
        Thread.sleep(200);
        assertTrue(requests.isEmpty());
    }

    private TurnplateDialog tap(TurnplateIcon icon) throws Exception {
        layout();
        touch(icon.iconView, MotionEvent.ACTION_DOWN, 10, 200);
        // A 4 px movement between down and up still counts as a tap.
        touch(icon.iconView, MotionEvent.ACTION_UP, 14, 204);
        TurnplateDialog dialog = (TurnplateDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private AlertDialog choose(TurnplateDialog dialog, int index, int button) {
        // The ad grid is the second child of the close view's parent.
        ViewGroup grid = (ViewGroup) ((ViewGroup) dialog.closeView.getParent()).getChildAt(1);
        assertTrue(grid.getChildAt(index).performClick());
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        // Idling after the button press lets the chosen action and its report run.
        alert.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return alert;
    }

    @Test
    public void tapReportsAndChosenAdsDownloadOrOpen() throws Exception {
        TurnplateIcon icon = showIcon();
        requests.clear();
        TurnplateDialog dialog = tap(icon);
        String report = nextRequest();
        // A tap reports type 35 with one extra "b<digits>=1" parameter.
        assertTrue(report, report.matches("/log\\?type=35&b\\d+=1"));
        ViewGroup grid = (ViewGroup) ((ViewGroup) dialog.closeView.getParent()).getChildAt(1);
        assertEquals(2, grid.getChildCount());
        ViewGroup cell = (ViewGroup) grid.getChildAt(1);
        assertTrue(cell.getChildAt(0) instanceof MyImageView);
        assertEquals("Shop", ((android.widget.TextView) cell.getChildAt(1)).getText().toString());

        // Confirming the act 2 ad starts a download (start toast), reports type 36 for adid 7 and
        // opens no activity.
        choose(dialog, 0, DialogInterface.BUTTON_POSITIVE);
        assertEquals("开始下载 ", ShadowToast.getTextOfLatestToast());
        assertTrue(nextRequest().matches("/log\\?type=36&adid=7&b\\d+=1"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Confirming the act 1 ad opens its landing page in an activity.
        choose(dialog, 1, DialogInterface.BUTTON_POSITIVE);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The AppActivity remote class name travels in the "remote_activity" extra, and the page
        // url in "curl".
        assertEquals("com.baidu.mobads.AppActivity", intent.getComponent().getClassName());
        assertEquals(AppActivity.class.getName(), intent.getStringExtra("remote_activity"));
        assertEquals(base + "/lp.html", intent.getStringExtra("curl"));
        assertTrue(nextRequest().matches("/log\\?type=36&adid=8&b\\d+=1"));
    }

    @Test
    public void cancelAndCloseDismiss() throws Exception {
        TurnplateDialog dialog = tap(showIcon());
        requests.clear();
        // The negative button closes only the AlertDialog; the TurnplateDialog stays open.
        AlertDialog alert = choose(dialog, 1, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(alert.isShowing());
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The close view dismisses the TurnplateDialog.
        assertTrue(dialog.closeView.performClick());
        assertFalse(dialog.isShowing());
        Thread.sleep(200);
        // Neither cancelling nor closing sends a type 36 report.
        assertTrue(requests.toString(), requests.stream().noneMatch(r -> r.contains("type=36")));
    }
}
