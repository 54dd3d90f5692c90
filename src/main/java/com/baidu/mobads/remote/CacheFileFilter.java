/*
 * Accepts only names starting with "__sdk_", so cleanUp counts and deletes just those files in the
 * files directory.
 */
package com.baidu.mobads.remote;

import java.io.File;
import java.io.FilenameFilter;

class CacheFileFilter implements FilenameFilter {
    final VideoPool.Cache cache;

    CacheFileFilter(VideoPool.Cache cache) {
        this.cache = cache;
    }

    @Override
    public boolean accept(File dir, String filename) {
        return filename.startsWith("__sdk_");
    }
}
