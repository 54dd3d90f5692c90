package com.baidu.mobads.remote;

import android.os.AsyncTask;

import com.baidu.mobads.remote.util.AdLogger;

/**
 * Waits in the background for a DownloaderTask's download on the system DownloadManager, then
 * installs the file on success or reports the failure.
 */
class DownloadStatusPoller extends AsyncTask<Void, Void, String> {
	private final DownloaderTask task;
	private final String url;

	DownloadStatusPoller(DownloaderTask task, String url, int api) {
		this.task = task;
		this.url = url;
		AdLogger.log("DownloadStatusPoller", url, "api", api);
	}

	@Override
	protected String doInBackground(Void... params) {
		return task.waitForDownload(url);
	}

	@Override
	protected void onPostExecute(String result) {
		if ("ok".equals(result)) {
			task.saveDownloadState(3);
			task.installFile();
		} else {
			task.notifyFailure(result);
		}
	}
}
