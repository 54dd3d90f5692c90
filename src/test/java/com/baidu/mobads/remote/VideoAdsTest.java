/*
 * Robolectric tests for video ads. `setUp` starts a loopback NanoHTTPD server that answers .png
 * paths with the replay-button resource and every other path with fixed bytes. It builds the ad
 * JSON pointing at that server, clears `VideoPool`'s stored context, and creates an `AdView` whose
 * handler records method names. `cache()` sends `setVideoAd` and waits for the download threads;
 * `play()` then shows a float ad of a given type and drives its shadow VideoView to prepared. The
 * tests cover caching and cleanup, float types 2, 3 and 4, the size minimum, and the full-screen
 * launcher, checking host callbacks and the script the container loaded.
 */
package com.baidu.mobads.remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.VideoView;

import com.baidu.mobads.remote.util.AdUtils;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoAdsTest {
    /**
     * The body served for every non-.png path, compared byte for byte with the cached video file.
     */
    private final byte[] video = "video bytes".getBytes();
    private byte[] pic;
    private NanoHTTPD server;
    private Activity activity;
    private AdView adView;
    private final List<String> host = new ArrayList<>();
    private String json, vurl;

    @Before
    public void setUp() throws Exception {
        // A real image resource, so the saved picture can be compared exactly and decoded as the
        // end card's background.
        try (InputStream in = getClass().getResourceAsStream("/res/__videosdk_replay_btn")) {
            pic = in.readAllBytes();
        }
        // Port 0 picks a free port, and the response body is chosen by URI suffix alone.
        server = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession s) {
                byte[] b = s.getUri().endsWith(".png") ? pic : video;
                return newFixedLengthResponse(Response.Status.OK, "application/octet-stream", new ByteArrayInputStream(b), b.length);
            }
        };
        // The second argument runs the server threads as daemons, so a server that is not stopped
        // does not keep the JVM alive.
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        String base = "http://127.0.0.1:" + server.getListeningPort();
        vurl = base + "/v.mp4";
        // phone is empty and type is "video"; the `curl` and `w_picurl` values are checked later
        // against the landing page Intent and the cached picture.
        json = new JSONObject().put("id", "a1").put("curl", base + "/lp").put("clklogurl", base + "/log")
                .put("vurl", vurl).put("phone", "").put("type", "video").put("w_picurl", base + "/p.png").toString();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the pool keeps the first context it is given: give it this test's
        Field f = VideoPool.class.getDeclaredField("appContext");
        f.setAccessible(true);
        // `getInstance` is called first so that the pool exists; clearing the field then lets it
        // take this test's context on its next use.
        f.set(VideoPool.getInstance(activity), null);
        // Type 0 here; each host message's "method" string is recorded in order.
        adView = new AdView(activity, m -> host.add(m.getData().getString("method")), false, 0, "app");
    }

    @After
    public void tearDown() {
        // Hides every float view still in the decor before the server stops.
        for (VideoFloatView v : all(decor(), VideoFloatView.class)) v.setVisibility(View.GONE);
        server.stop();
    }

    private JsInterface bridge() {
        return adView.getContainer().getJsInterface();
    }

    private View decor() {
        return activity.getWindow().getDecorView();
    }

    /**
     * Depth-first collection of every view of the given class, the root included.
     */
    private static <T> List<T> all(View v, Class<T> c) {
        List<T> out = new ArrayList<>();
        if (c.isInstance(v)) out.add(c.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), c));
        return out;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void cache() throws Exception {
        // `setVideoAd` starts `DownloadThread`s for the video and picture; joining each, for up to
        // 10 s, lets the files exist before the checks.
        bridge().setVideoAd(json);
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t instanceof DownloadThread) t.join(10000);
    }

    private String lastPageUrl() {
        return shadowOf(adView.getContainer()).getLastLoadedUrl();
    }

    /** Shows the cached ad as a float ad of type; returns its container, prepared and playing. */
    private VideoContainer play(int type, int w, int h) throws Exception {
        cache();
        // Arguments after the JSON: the ad type, then x 10, y 20, and the width and height.
        bridge().showVideoAd(json, type, 10, 20, w, h);
        idle();
        // The float view's first child is the ad's container.
        VideoContainer c = (VideoContainer) all(decor(), VideoFloatView.class).get(0).getChildAt(0);
        ShadowVideoView sv = shadowOf(c.videoView);
        assertEquals(AdUtils.resolvePath(activity, vurl), sv.getVideoPath());
        // A 15000 ms duration is what makes the countdown reach "15" in the interstitial test.
        sv.setDuration(15000);
        sv.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, sv.getCurrentVideoState());
        return c;
    }

    @Test
    public void setVideoAdCachesVideoAndPicture() throws Exception {
        // Before caching, and for empty JSON, there is no valid video. Type "rm" counts as valid
        // even with a vurl that is not a URL.
        assertFalse(bridge().hasValidVideo(json));
        assertFalse(bridge().hasValidVideo("{}"));
        cache();
        assertTrue(bridge().hasValidVideo(json));
        assertTrue(bridge().hasValidVideo(new JSONObject(json).put("type", "rm").put("vurl", "for_rm").toString()));
        File v = new File(AdUtils.resolvePath(activity, vurl));
        // Cached files sit directly in the files dir with the "__sdk_" prefix, which is what
        // cleanup looks for.
        assertTrue(v.getName().startsWith("__sdk_"));
        assertEquals(activity.getFilesDir(), v.getParentFile());
        assertArrayEquals(video, Files.readAllBytes(v.toPath()));
        String p = new JSONObject(json).getString("w_picurl");
        assertArrayEquals(pic, Files.readAllBytes(new File(AdUtils.resolvePath(activity, p)).toPath()));
    }

    @Test
    public void cleanUpDeletesOldestFirstPastItsSize() throws Exception {
        // Fixes the `StatFs` figures for the data directory so that cleanup sees the same free
        // space on every run.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        long now = System.currentTimeMillis();
        // 7130316 bytes in all, above 6348800; on equal times the larger goes first
        File small = cacheFile("__sdk_small", 524288, now - 3000000);
        File big = cacheFile("__sdk_big", 3145728, now - 3000000);
        File mid = cacheFile("__sdk_mid", 3145728, now - 2000000);
        File other = cacheFile("other", 3145728, now - 4000000);
        // Only "__sdk_" files count. Deleting big leaves small plus mid (3670016) plus the new
        // downloads, under the limit, so the rest stay. other is the oldest but lacks the prefix
        // and is kept.
        cache();
        assertFalse(big.exists());
        assertTrue(small.exists() && mid.exists() && other.exists());
        assertTrue(bridge().hasValidVideo(json));
    }

    private File cacheFile(String name, long size, long time) throws Exception {
        File f = new File(activity.getFilesDir(), name);
        // `setLength` sizes the file exactly without writing data, then the modification time is
        // set for the age ordering.
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            r.setLength(size);
        }
        assertTrue(f.setLastModified(time));
        return f;
    }

    @Test
    public void interstitialPlaysCountsDownTogglesVolumeAndReportsEnd() throws Exception {
        VideoContainer c = play(2, 480, 360);
        assertEquals(List.of("onVideoStart"), host);
        // The countdown is updated by a timer, so this polls up to 60 times at 50 ms, idling
        // between checks, until it shows 15.
        for (int i = 0; i < 60 && !c.countdownView.getText().toString().contains("15"); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(c.countdownView.getText().toString(), c.countdownView.getText().toString().contains("15"));

        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // Each click on the top layer toggles mute: music volume goes from 7 to 0, then back to 7.
        c.topLayer.performClick();
        assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        c.topLayer.performClick();
        assertEquals(7, am.getStreamVolume(AudioManager.STREAM_MUSIC));

        // the search box beside the logo opens its page over https; a replay raises the logo too
        ((View) c.logoView.getParent().getParent().getParent().getParent()).performClick();
        assertTrue(shadowOf(activity.getApplication()).getNextStartedActivity().getStringExtra("curl").startsWith("https://"));
        // `relayVideo` puts the VideoView back inside its wrapper.
        c.relayVideo();
        assertSame(c.videoWrapper, c.videoView.getParent());

        VideoFloatView fv = c.container;
        // Completion hides the float view and reports `onVideoFinish` to the host. The page script
        // is `onVideoPlayEnd` with complete 1, error 0 and close 0.
        shadowOf(c.videoView).getOnCompletionListener().onCompletion(new MediaPlayer());
        assertEquals(View.GONE, fv.getVisibility());
        assertEquals(List.of("onVideoStart", "onVideoFinish"), host);
        String url = lastPageUrl();
        assertTrue(url, url.contains("onVideoPlayEnd") && url.contains("\\\"complete\\\":1")
                && url.contains("\\\"error\\\":0") && url.contains("\\\"close\\\":0"));
    }

    @Test
    public void viewSwitchShowsEndCardAndReplays() throws Exception {
        VideoSwitchContainer c = (VideoSwitchContainer) play(4, 480, 360);
        shadowOf(c.videoView).getOnCompletionListener().onCompletion(new MediaPlayer());
        assertEquals(View.VISIBLE, c.endCard.getVisibility());
        assertEquals(View.GONE, c.videoWrapper.getVisibility());
        ImageView card = (ImageView) c.endCard.getChildAt(0);
        assertNotSame(c.replayButton, card);
        assertNotNull(((BitmapDrawable) card.getBackground()).getBitmap());
        assertTrue(lastPageUrl().contains("\\\"complete\\\":1"));

        // Replay hides the card and shows the video again. The next prepared event reports
        // `onVideoClickReplay` followed by a second `onVideoStart`.
        c.replayButton.performClick();
        assertEquals(View.GONE, c.endCard.getVisibility());
        assertEquals(View.VISIBLE, c.videoWrapper.getVisibility());
        assertSame(c.videoWrapper, c.videoView.getParent());
        shadowOf(c.videoView).getOnPreparedListener().onPrepared(null);
        assertEquals(List.of("onVideoStart", "onVideoFinish", "onVideoClickReplay", "onVideoStart"), host);
        assertEquals(View.VISIBLE, c.container.getVisibility());
    }

    @Test
    public void pauseAdClosesOnItsButton() throws Exception {
        CloseButtonFloatView c = (CloseButtonFloatView) play(3, 480, 360);
        VideoFloatView fv = c.container;
        c.closeLayout.performClick();
        assertEquals(View.GONE, fv.getVisibility());
        assertEquals(List.of("onVideoStart", "onVideoClickClose"), host);
        assertTrue(lastPageUrl().contains("\\\"close\\\":1"));
    }

    @Test
    public void tooSmallIsRefusedAndATouchOpensTheLandingPage() throws Exception {
        cache();
        // A width of 119 adds no float view, while 120 by 90 is accepted in the next call.
        bridge().showVideoAd(json, 2, 0, 0, 119, 90);
        idle();
        assertTrue(all(decor(), VideoFloatView.class).isEmpty());

        VideoContainer c = play(2, 120, 90);
        // A touch down on the video reports `onVideoClickAd` and opens the landing page at the
        // ad's `curl` through the proxy activity.
        c.videoView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(List.of("onVideoStart", "onVideoClickAd"), host);
        Intent it = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), it.getStringExtra("remote_activity"));
        assertEquals(new JSONObject(json).getString("curl"), it.getStringExtra("curl"));
    }

    @Test
    public void fullScreenAdPlaysAndEndsWithOnVideoFinish() throws Exception {
        cache();
        for (int end = 0; end < 2; end++) {
            // Cleared each round so each round's callbacks are compared on their own.
            host.clear();
            new VideoAdLauncher(activity, VideoPool.getInstance(activity).getVideoAd(json));
            VideoAdView v = all(decor(), VideoAdView.class).get(0);
            assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
            ShadowVideoView sv = shadowOf(all(v, VideoView.class).get(0));
            assertEquals(AdUtils.resolvePath(activity, vurl), sv.getVideoPath());
            sv.getOnPreparedListener().onPrepared(null);
            assertEquals(ShadowVideoView.START, sv.getCurrentVideoState());
            if (end == 0) sv.getOnCompletionListener().onCompletion(new MediaPlayer());
            else all(v, ImageView.class).get(0).performClick();
            assertTrue(all(decor(), VideoAdView.class).isEmpty());
            assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
            assertEquals(List.of("onVideoStart", "onVideoFinish"), host);
        }
    }
}
