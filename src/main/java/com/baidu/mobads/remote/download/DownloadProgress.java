package com.baidu.mobads.remote.download;

/**
 * How much of a DownloadTask's file is on disk, and the size of the whole file.
 */
public class DownloadProgress {
	private final int downloaded;
	private final int fileSize;

	DownloadProgress(int downloaded, int fileSize) {
		this.downloaded = downloaded;
		this.fileSize = fileSize;
	}

	public int getDownloaded() {
		return downloaded;
	}

	public int getFileSize() {
		return fileSize;
	}
}
