package com.baidu.mobads.remote;

/**
 * Posted a minute after a resumable (tunnel 3) DownloaderTask's page load: stops the hidden page,
 * and gives up a download that was handed to the system downloader but has not started.
 */
class DownloadTimeoutTask extends DownloadStartTimeoutTask {

	DownloadTimeoutTask(DownloaderTask task) {
		super(task);
	}

	@Override
	public void run() {
		if (task.webView != null) {
			task.webView.stopLoading();
		}
		super.run();
	}
}
