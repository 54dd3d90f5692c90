/*
 * Process-wide singleton that keeps ad media in the app's files directory and builds VideoAd
 * objects from ad JSON. setVideoAd starts a DownloadThread that trims the cache and fetches the
 * files; hasValidVideo and getVideoAd first check that those files exist, so getVideoAd can return
 * null until the download finishes. cleanUp deletes "__sdk_" files oldest first while the cache
 * exceeds 6348800 bytes or free space on the data partition is below 634880 bytes. getInstance
 * must be called with a non-null context before anything else, since it creates the Cache.
 */
package com.baidu.mobads.remote;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.baidu.mobads.remote.util.AdLogger;
import com.baidu.mobads.remote.util.AdUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class VideoPool {
    static final class Cache {
        Context context;
        private VideoAd currentAd;

        public Cache(Context context) {
            // Keeps the application context, so the cache does not hold on to the activity passed
            // in.
            this.context = context.getApplicationContext();
        }

        /**
         * Available blocks times block size; the cast to long before multiplying avoids int
         * overflow, e.g. 600000 blocks of 4096 bytes is 2457600000, above the int range.
         */
        private long getAvailableSpace() {
            StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
            int blocks = statFs.getAvailableBlocks();
            return (long) blocks * statFs.getBlockSize();
        }

        final void cleanUp() {
            File[] files = this.context.getFilesDir().listFiles(new CacheFileFilter(this));
            List<File> fileList = new ArrayList<File>();
            for(File file: files) {
                fileList.add(file);
            }
            Collections.sort(fileList, new CacheFileComparator(this));
            // toArray fills the same-length array, so files now holds the sorted order.
            files = fileList.toArray(files);
            long totalSize = 0;
            for(File f: files) { // calculate cache size
                AdLogger.debug("VideoPool.validateRes", f.lastModified(), f.length(), f.toString());
                totalSize += f.length();
            }
            AdLogger.debug("VideoPool.validateRes delete[",totalSize, "/", 6348800, "avail", getAvailableSpace());
            // Example: 7000000 bytes cached with plenty of free space deletes files oldest first
            // until the total is at most 6348800; a file that fails to delete keeps its size in
            // the total, so the loop moves on to the next file.
            if (totalSize > 6348800L || getAvailableSpace() < 634880L) {
                for(File f: files) {
                    AdLogger.debug("VideoPool.validateRes delete", f.length(), f.toString());
                    long size = f.length();
                    f.delete();
                    if(!f.exists()) {
                        totalSize -= size;
                    }
                    if (totalSize > 6348800L || getAvailableSpace() < 634880L) {
                        continue;
                    }
                    break;
                }
                AdLogger.debug("VideoPool.validateRes delete]",totalSize, "/",
                        6348800, "avail", getAvailableSpace());
            }
        }

        /**
         * A "video" ad needs both its video and picture files on disk; any other type needs its
         * video file unless its video path equals the "for_rm" file path, which counts as valid
         * without a file. Unparseable JSON or a failing VideoAd constructor gives false.
         */
        public boolean isValidResource(String json) {
            boolean result = true;
            AdLogger.debug("VideoSerivce.isValidRes");
            try {
                String adType = new JSONObject(json).getString("type");
                VideoAd ad = new VideoAd(context, json);
                if(adType.equals("video")) {
                    if(!(new File(ad.getVideoUrl())).exists() || !(new File(ad.getPicUrl())).exists()) {
                        result = false;
                    }
                } else {
                    if(!ad.getVideoUrl().equals(AdUtils.getFilePath(context, "for_rm"))) {
                        if(!(new File(ad.getVideoUrl())).exists()) {
                            result = false;
                        }
                    }
                }
            } catch(Exception e) {
                AdLogger.debug(e);
                result = false;
            }

            return result;
        }

        /**
         * Returns at once; the files exist only after the thread finishes, so an immediate
         * isValidResource check may still be false.
         */
        public void updateAsync(String json) {
            AdLogger.debug(new Object[]{"VideoPool.update", json});
            new DownloadThread(this, json).start(); // download in a separate thread
        }

        // 返回基于此json的广告视频
        public VideoAd nextAd(String json) {
            // Reset on every call, so a failed lookup never returns an earlier ad.
            this.currentAd = null;
            if(!this.isValidResource(json) || "".equals(json)) {
                AdLogger.debug("VideoPool.get videoAd=null");
                return this.currentAd;
            } else {
                try {
                    // Built with the pool's application context, which getInstance sets before any
                    // Cache exists; if parsing fails here, null is returned.
                    this.currentAd = new VideoAd(INSTANCE.appContext, json);
                } catch(JSONException e) {
                    AdLogger.debug(e);
                }
                AdLogger.debug(new Object[]{"VideoPool.next", this.currentAd});
                return this.currentAd;
            }
        }
    }

    private static final VideoPool INSTANCE = new VideoPool();
    private Context appContext;
    private Cache cache;

    private VideoPool() {
        // Disallow creating by outside
    }

    /**
     * Get the single instance
     * @return the instance
     * @throws NullPointerException if the specified context is null
     */
    public static VideoPool getInstance(Context context) {
        if(context == null) {
            throw new NullPointerException("context");
        }
        // Only the first context counts; later calls return the same instance and ignore their
        // context.
        if (INSTANCE.appContext == null) {
            INSTANCE.appContext = context.getApplicationContext();
            INSTANCE.cache = new Cache(context);
        }
        return INSTANCE;
    }

    public void setVideoAd(String json) {
        AdLogger.debug(new Object[]{"VideoService.setVideoAd", json});
        // Returns before the download starts or finishes.
        this.cache.updateAsync(json);
    }

    public VideoAd getVideoAd(String json) {
        return this.cache.nextAd(json);
    }

    public boolean hasValidVideo(String json) {
        return this.cache.isValidResource(json);
    }

}
