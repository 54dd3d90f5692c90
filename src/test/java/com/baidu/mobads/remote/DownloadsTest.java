/*
 * Drives DownloaderTask, DownloadManager, PrefsHelper, JsInterface app status and InstallReceiver
 * against a local NanoHTTPD server. The server serves one fixed 20000-byte body, honours an open
 * Range header by byte offset and answers HEAD with a Content-Length. AsyncTask work is queued
 * into a list and run only by runBackground, while work on real threads is waited for with await.
 * Per-package state sits as JSON under "pkgs" in the "__sdk_remote_dl" preferences, and the tests
 * expect its dl code to read 3 after a finished download, 4 after a failed or lost one, and 5 once
 * the file has been deleted.
 */
package com.baidu.mobads.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebViewClient;

import com.baidu.mobads.remote.download.DownloadManager;
import com.baidu.mobads.remote.download.PrefsHelper;
import com.baidu.mobads.remote.util.AdUtils;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** App downloads on the three tunnels, their recorded state, and the launch after install. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private static final String APK = "application/vnd.android.package-archive";
    /**
     * The body is filled with a varying pattern below, so bytes copied from a wrong offset fail
     * assertArrayEquals.
     */
    private static final byte[] BODY = new byte[20000];
    /**
     * The server appends from its own threads while the test reads, hence a copy-on-write list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Holds AsyncTask bodies that the replaced executor is given, until runBackground runs them.
     */
    private final List<Runnable> background = new ArrayList<>();
    private Application app;
    private NanoHTTPD server;
    private String base;
    private JsInterface page;

    static {
        for (int i = 0; i < BODY.length; i++) BODY[i] = (byte) (i * 31 + i / 7);
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks no longer run on their own; they are only queued into background.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // InstallReceiver keeps static state, which would otherwise carry over from earlier tests.
        InstallReceiver.installReceiver = null;
        InstallReceiver.regSet.clear();
        server = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                // NanoHTTPD stores header names in lower case, hence the key "range".
                String range = session.getHeaders().get("range");
                // Entries look like "GET bytes=6000-" or "HEAD null", and tests compare the whole
                // list.
                requests.add(session.getMethod() + " " + range);
                if (session.getMethod() == Method.HEAD) { // headers only (NanoHTTPD would send the body)
                    Response head = newFixedLengthResponse(Response.Status.OK, APK, "");
                    // A "size" query parameter overrides the length, so "big.apk?size=30000000"
                    // reports 30,000,000 bytes.
                    head.addHeader("Content-Length", session.getParms().getOrDefault("size", "" + BODY.length));
                    return head;
                }
                // Every non-digit is stripped from the header, so "bytes=6000-" gives an offset of
                // 6000.
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                // A ranged request gets 206 with the rest of the body; from 6000 that is 14000
                // bytes.
                return newFixedLengthResponse(range == null ? Response.Status.OK : Response.Status.PARTIAL_CONTENT,
                        APK, new ByteArrayInputStream(BODY, from, BODY.length - from), BODY.length - from);
            }
        };
        // Port 0 lets the system pick a free port, which is read back for base.
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        base = "http://127.0.0.1:" + server.getListeningPort() + "/";
        // The container's JsInterface of a fresh AdView, used only to query getAppStatus.
        page = new AdView(app, null, false, 0, "app").getContainer().getJsInterface();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private DownloaderTask request(String url, String pkg, int tunnel, boolean autoOpen) {
        // The extra JSON uses relaxed syntax with single quotes; dlTunnel picks the downloader (0,
        // 1 and 3 are used here) and autoOpen asks for a launch once installed.
        return new DownloaderTask(app, url, "Title", pkg,
                "{adid:7,originUrl:'',dlTunnel:" + tunnel + ",autoOpen:" + autoOpen + "}");
    }

    /** The hidden WebView reached the file: its download listener fires as the WebView fires it. */
    private static void reached(DownloaderTask task, String url) {
        // Calls the listener with user agent "ua", an empty content disposition, the APK MIME type
        // and BODY.length as content length.
        shadowOf(task.webView).getDownloadListener().onDownloadStart(url, "ua", "", APK, BODY.length);
    }

    /**
     * Runs queued tasks in order until the list stays empty, so tasks queued by earlier tasks also
     * run, then idles the main looper to deliver their results.
     */
    private void runBackground() {
        while (!background.isEmpty()) background.remove(0).run();
        // Idling the main looper lets main-thread callbacks such as onPostExecute run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Waits up to 500 rounds of 10 ms, about five seconds, idling the main looper each round
        // so callbacks from real threads can run.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static File apk(String url) {
        // Downloads land in "bddownload" under external storage, named by the url hash plus
        // ".apk".
        return new File(Environment.getExternalStorageDirectory(), "bddownload/" + AdUtils.hashUrl(url) + ".apk");
    }

    private int dl(String pkg) throws Exception {
        // Throws if the package has no entry, so a test calling it also checks that state was
        // saved.
        String pkgs = app.getSharedPreferences("__sdk_remote_dl", 0).getString("pkgs", "{}");
        return new JSONObject(pkgs).getJSONObject(pkg).getInt("dl");
    }

    private void assertInstalls(File file) {
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(file), install.getData());
        assertEquals(APK, install.getType());
    }

    @Test
    public void ownDownloaderFetchesRenamesAndInstalls() throws Exception {
        String url = base + "get?app=own"; // the extension comes from the MIME type
        DownloaderTask task = request(url, "p.own", 1, false);
        reached(task, url);
        // Status is 1 as soon as the WebView reaches the file, before any background work runs.
        assertEquals(1, page.getAppStatus("p.own", AdUtils.hashUrl(url)));
        runBackground();

        File file = apk(url);
        // The whole body must arrive, and the temporary ".tmfile" must be renamed away.
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertFalse(new File(file + ".tmfile").exists());
        assertInstalls(file);
        assertEquals(3, page.getAppStatus("p.own", AdUtils.hashUrl(url)));
        // 61 s is past the 60 s limit that downloadThatNeverStartsFailsAfterAMinute checks.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS); // a started download does not time out
        assertEquals(3, dl("p.own"));

        request(url, "p.own", 1, false); // asked again: installs the file it has
        assertInstalls(file);
    }

    @Test
    public void systemDownloaderInstallsOnSuccessAndReportsFailure() throws Exception {
        android.app.DownloadManager system = (android.app.DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        for (boolean ok : new boolean[] {true, false}) {
            String url = base + ok + ".apk";
            DownloaderTask task = request(url, "p." + ok, 0, false);
            reached(task, url);
            // The task's notifId is the id of the request queued with the system DownloadManager.
            android.app.DownloadManager.Request queued = shadowOf(system).getRequest(task.notifId);
            assertEquals(Uri.parse(url), shadowOf(queued).getUri());
            assertEquals(Uri.fromFile(apk(url)), shadowOf(queued).getDestination());
            // Setting the status on the shadow stands for the system finishing or failing the
            // download.
            shadowOf(queued).setStatus(ok ? android.app.DownloadManager.STATUS_SUCCESSFUL
                    : android.app.DownloadManager.STATUS_FAILED);
            runBackground();
            if (ok) {
                assertInstalls(apk(url));
            } else {
                assertNull(shadowOf(app).getNextStartedActivity());
                assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
            }
            // Success records 3 and failure records 4.
            assertEquals(ok ? 3 : 4, dl("p." + ok));
        }
        String url = base + "gone.apk"; // the user removes it from the system's list
        DownloaderTask gone = request(url, "p.gone", 0, false);
        reached(gone, url);
        system.remove(gone.notifId);
        // The queued poll task runs on a real thread; after the removal it must end by itself
        // within the 5 s join.
        Thread poll = new Thread(background.remove(0));
        poll.start();
        poll.join(5000);
        // A poll that never sees its download again would keep the thread alive past the join.
        assertFalse("still polling", poll.isAlive());
        runBackground();
        assertEquals(4, dl("p.gone"));
    }

    @Test
    public void resumableDownloaderAsksForTheMissingRangeAndRecordsState() throws Exception {
        String url = base + "resume.apk";
        File file = apk(url);
        // The first 6000 bytes already on disk make a partial file to resume from.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), Arrays.copyOf(BODY, 6000));
        DownloaderTask task = request(url, "p.res", 3, false);
        WebViewClient client = shadowOf(task.webView).getWebViewClient();
        // A redirect hop returns true and is loaded by the hidden WebView itself, so it can still
        // reach the file.
        assertTrue(client.shouldOverrideUrlLoading(task.webView, url + "?hop=1"));
        assertEquals(url + "?hop=1", shadowOf(task.webView).getLastLoadedUrl());
        reached(task, url);

        // A second task for the same url, even for another package, only shows the in-progress
        // toast.
        reached(request(url, "p.other", 3, false), url); // the same file again
        assertEquals("应用正在下载~~", ShadowToast.getTextOfLatestToast());
        // Resetting first makes the next assertion prove that a new toast was shown.
        ShadowToast.reset();
        request(url, "p.res", 3, false); // the same app again
        assertEquals("应用正在下载~~", ShadowToast.getTextOfLatestToast());

        // A task leaves DownloadManager's lookup once it is done.
        await(() -> DownloadManager.getTask(url) == null);
        // Only the missing part, from byte 6000, is asked for, and no HEAD is sent.
        assertEquals(Arrays.asList("GET bytes=6000-"), requests);
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertInstalls(file);
        JSONObject state = PrefsHelper.getPkgState(app, "p.res");
        assertEquals(3, state.getInt("dl"));
        assertEquals(url, state.getString("url"));
        assertEquals(file.getName(), state.getString("name"));
        assertEquals(BODY.length, state.getLong("contentLength"));
        String hash = AdUtils.hashUrl(url);
        assertEquals(3, page.getAppStatus("p.res", hash));
        // Deleting the file moves the status from 3 to 5, and getAppStatus saves 5 as dl.
        assertTrue(file.delete());
        assertEquals(5, page.getAppStatus("p.res", hash));
        assertEquals(5, dl("p.res"));
    }

    @Test
    public void resumeAllPicksUpAPendingDownload() throws Exception {
        String url = base + "pending.apk";
        File file = apk(url);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), Arrays.copyOf(BODY, 12345));
        // p.pend is saved mid-download (dl 1) with its length known; p.done is saved as finished
        // (dl 3).
        PrefsHelper.savePkgState(app, "p.pend", 1, 9, url, file.getName(), "Pending", BODY.length);
        PrefsHelper.savePkgState(app, "p.done", 3, 9, base + "done.apk", "done.apk", "Done", 5);

        // Only the pending entry is resumed; the server sees no request for done.apk.
        DownloadManager.resumeAll(app);
        await(() -> DownloadManager.getTask(url) == null);
        // Resuming asks HEAD first, then only the bytes from 12345 on.
        assertEquals(Arrays.asList("HEAD null", "GET bytes=12345-"), requests);
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertInstalls(file);
        // One install only, so the finished entry is not reopened.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(3, dl("p.pend"));

        String big = base + "big.apk?size=30000000"; // 25,000,000 of its 30,000,000 bytes on disk
        // setLength makes a 25,000,000-byte file without writing its contents.
        try (RandomAccessFile sparse = new RandomAccessFile(apk(big), "rw")) {
            sparse.setLength(25_000_000);
        }
        PrefsHelper.savePkgState(app, "p.big", 1, 9, big, apk(big).getName(), "Big", -1);
        DownloadManager.resumeAll(app);
        // Stopped at once, so the 30 MB file is never fetched; the notification already shows the
        // resumed progress.
        DownloadManager.getTask(big).stop();
        NotificationManager notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With the length saved as -1 the HEAD size is used: 25,000,000 / 30,000,000 is 83.3%,
        // shown as 83%.
        assertEquals("正在下载  83%", shadowOf(shadowOf(notes).getAllNotifications().get(0)).getContentText());
    }

    @Test
    public void resumeStartsOverWhenTheServerIgnoresTheRange() throws Exception {
        // This server ignores Range and always sends the full body with 200.
        server.stop();
        server = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                return newFixedLengthResponse(Response.Status.OK, APK, new ByteArrayInputStream(BODY), BODY.length);
            }
        };
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        String url = "http://127.0.0.1:" + server.getListeningPort() + "/whole.apk";
        File file = apk(url);
        file.getParentFile().mkdirs();
        // With 3000 bytes on disk, appending a full body would give 23000 bytes; the exact match
        // proves the download starts over on a 200.
        Files.write(file.toPath(), new byte[3000]);

        // Starts on the resumable path directly, without a DownloaderTask or a WebView.
        DownloadManager.startDownload(app, BODY.length, url, file.getName(), "Whole", "p.whole", 9, false);
        await(() -> DownloadManager.getTask(url) == null);
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertInstalls(file);
    }

    @Test
    public void appStatusMarksLostDownloads() throws Exception {
        // p.lost is marked as downloading with no task running, and p.gone as finished with no
        // file present; both become 4.
        app.getSharedPreferences("__sdk_remote_dl", 0).edit()
                .putString("pkgs", "{'p.lost':{dl:1},'p.gone':{dl:3}}").commit();
        assertEquals(4, page.getAppStatus("p.lost", "h1"));
        assertEquals(4, page.getAppStatus("p.gone", "h2"));
        assertEquals(4, dl("p.lost"));
        assertEquals(4, dl("p.gone"));
        // A package with no entry reports 0.
        assertEquals(0, page.getAppStatus("p.none", "h3"));
    }

    @Test
    public void downloadThatNeverStartsFailsAfterAMinute() throws Exception {
        String url = base + "late.apk";
        // Asked twice before the WebView reaches the file, the second request only shows a toast.
        request(url, "p.late", 1, false);
        request(url, "p.late", 1, false);
        assertEquals("此应用正在下载", ShadowToast.getTextOfLatestToast());
        // After 60 s with no download started, the task fails with the failure toast and dl 4.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        assertEquals(4, dl("p.late"));
        // After that failure the same url starts again, with the start toast.
        request(url, "p.late", 1, false); // may be asked again
        assertEquals("开始下载 ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoOpenLaunchesTheRegisteredPackageOnce() {
        // Only p.auto is requested with autoOpen.
        request(base + "auto.apk", "p.auto", 1, true);
        for (String pkg : new String[] {"p.auto", "p.free"}) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            // Each package gets a launcher activity, so a launch intent can be found for it.
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
        // p.free was never requested and is not launched; p.auto is launched on its first install
        // only.
        String[] added = {"p.free", "p.auto", "p.auto"};
        String[] launched = {null, "p.auto", null};
        for (int i = 0; i < added.length; i++) {
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + added[i])));
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(launched[i], started == null ? null : started.getComponent().getPackageName());
        }
    }
}
