package com.baidu.mobads.remote;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.baidu.mobads.remote.util.AdLogger;

/**
 * The client of a DownloaderTask's hidden WebView: follows each redirect in that WebView until the
 * page reaches a file, which the task's DownloadListener then takes.
 */
class DownloadWebViewClient extends WebViewClient {
	private final DownloaderTask task;

	DownloadWebViewClient(DownloaderTask task) {
		this.task = task;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		AdLogger.log("DownloaderTask", task.urlHash, "redirect to", url);
		view.loadUrl(url);
		return true;
	}
}
