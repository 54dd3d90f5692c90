/*
 * Background worker started by VideoPool.Cache.updateAsync. It first trims the cache, then parses
 * the ad JSON and makes sure the file named from "vurl" and, for "video" ads, the picture named
 * from "w_picurl" exist in the files directory. Files already present are passed to
 * AdUtils.touchFile instead of being fetched again; missing ones are downloaded only when
 * AdUtils.canDownload allows it. Any exception deletes whichever of the two file names had been
 * computed by then.
 */
package com.baidu.mobads.remote;

import com.baidu.mobads.remote.util.AdLogger;
import com.baidu.mobads.remote.util.AdUtils;

import java.net.URL;

import org.json.JSONObject;

class DownloadThread extends Thread {
    final VideoPool.Cache cache;
    final String json;

    DownloadThread(VideoPool.Cache cache, String json) {
        this.cache = cache;
        this.json = json;
    }

    @Override
    public void run() {
        String picFile = "", zipFile = "";
        try {
            // Cleanup runs before any download, so the size limits are checked against the cache
            // as it was, without this ad's new files.
            this.cache.cleanUp();
            JSONObject job = new JSONObject(json);
            URL url = null;
            String url_str = null;
            url_str = job.getString("vurl").trim();
            zipFile = AdUtils.getFileName(url_str);
            if (AdUtils.fileExists(false, this.cache.context, zipFile)) {
                AdUtils.touchFile(false, this.cache.context, zipFile);
            } else {
                if (AdUtils.canDownload(this.cache.context)) {
                    url = new URL(url_str);
                    AdUtils.downloadFile(false, this.cache.context, url, zipFile);
                }
            }
            // Only "video" ads carry a picture file; other types fetch just the vurl file.
            if(new JSONObject(json).getString("type").equals("video")) {
                url_str = job.getString("w_picurl").trim();
                picFile = AdUtils.getFileName(url_str);
                if (AdUtils.fileExists(false, this.cache.context, picFile)) {
                    AdUtils.touchFile(false, this.cache.context, picFile);
                } else {
                    if (AdUtils.canDownload(this.cache.context)) {
                        url = new URL(url_str);
                        AdUtils.downloadFile(false, this.cache.context, url, picFile);
                    }
                }
            }
            AdLogger.debug("VideoPool.update new", job.getString("id"), zipFile, picFile);
            AdLogger.info("new videos added");
        } catch (Exception e) {
            AdLogger.debug(e);
            // An empty name means that step was never reached, so nothing is deleted for it; a
            // failure in the picture step also deletes the vurl file, even one that was cached
            // earlier.
            if(!picFile.equals("")) {
                AdUtils.deleteFile(false, this.cache.context, picFile);
            }
            if(!zipFile.equals("")) {
                AdUtils.deleteFile(false, this.cache.context, zipFile);
            }
        }
    }
}
