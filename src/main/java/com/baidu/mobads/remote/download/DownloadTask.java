package com.baidu.mobads.remote.download;

import android.content.Context;
import android.os.Handler;

import com.baidu.mobads.remote.util.AdLogger;
import com.baidu.mobads.remote.util.AdUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;

/**
 * One resumable download of the DownloadManager: fetches url into filePath on a thread of its own,
 * asking with an HTTP Range for what is not on disk yet, and posts each chunk to the manager's
 * handler (what 1, arg1 the bytes, obj the url).
 */
public class DownloadTask {
	long totalSize;
	String filePath;
	long lastUpdateTime;
	private final String url;
	private final Context context;
	private final Handler handler;
	private volatile boolean active;

	/** size: the whole file's, or -1 when unknown (a restored task): then the server is asked. mode 1: one connection. */
	public DownloadTask(String url, long size, String path, int mode, Context context, Handler handler) {
		this.url = url;
		this.filePath = path;
		this.context = context;
		this.handler = handler;
		this.totalSize = size > 0 ? size : fetchSize();
	}

	/** HEAD request for the size, on a worker thread: callers are on the main thread. */
	private long fetchSize() {
		final long[] size = { -1 };
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					HttpURLConnection conn = AdUtils.openConnection(context, url, 40000, 60000);
					conn.setRequestMethod("HEAD");
					size[0] = conn.getContentLengthLong();
					conn.disconnect();
				} catch (IOException e) {
					AdLogger.log("DownloadTask", url, e);
				}
			}
		});
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return size[0];
	}

	public DownloadProgress getProgress() {
		return new DownloadProgress((int) new File(filePath).length(), (int) totalSize);
	}

	public boolean isActive() {
		return active;
	}

	public synchronized void start() {
		if (active) {
			return;
		}
		active = true;
		lastUpdateTime = System.currentTimeMillis();
		new Thread(new Runnable() {
			public void run() {
				download();
				active = false;
			}
		}).start();
	}

	private void download() {
		File file = new File(filePath);
		long have = file.length();
		if (totalSize > 0 && have >= totalSize) {
			return;
		}
		try {
			HttpURLConnection conn = AdUtils.openConnection(context, url, 40000, 60000);
			if (have > 0) {
				conn.setRequestProperty("Range", "bytes=" + have + "-");
			}
			InputStream in = conn.getInputStream();
			RandomAccessFile out = new RandomAccessFile(file, "rw");
			try {
				if (conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
					out.seek(have);
				} else if (have > 0) { // the server sent the whole file: start over
					out.setLength(0);
					post((int) -have);
				}
				byte[] buffer = new byte[8192];
				int n;
				while (active && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					post(n);
				}
			} finally {
				out.close();
				in.close();
				conn.disconnect();
			}
		} catch (IOException e) {
			AdLogger.log("DownloadTask", url, e);
		}
	}

	private void post(int bytes) {
		handler.sendMessage(handler.obtainMessage(1, bytes, 0, url));
	}

	/** All of url's bytes have arrived. */
	public void finish(String url) {
		AdLogger.log("DownloadTask finished", url, filePath);
		active = false;
	}

	public void stop() {
		active = false;
	}
}
