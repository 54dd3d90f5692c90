package com.baidu.mobads.remote;

/**
 * Posted a minute after a DownloaderTask's page load: a download that has not started by then
 * (no file chosen, no failure reported yet) is given up.
 */
class DownloadStartTimeoutTask implements Runnable {
	protected final DownloaderTask task;

	DownloadStartTimeoutTask(DownloaderTask task) {
		this.task = task;
	}

	public void run() {
		if (task.progress == 0 && "".equals(task.filePath)) {
			task.notifyFailure("下载失败");
		}
	}
}
