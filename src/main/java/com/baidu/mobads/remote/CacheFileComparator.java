/*
 * Orders cache files oldest-modified first and, for equal times, larger first, so
 * VideoPool.Cache.cleanUp deletes from the front of the sorted list.
 */
package com.baidu.mobads.remote;

import java.io.File;
import java.util.Comparator;

class CacheFileComparator implements Comparator {
    final VideoPool.Cache cache;

    CacheFileComparator(VideoPool.Cache cache) {
        this.cache = cache;
    }

    public int compareFiles(File a, File b) {
        // Long.signum reduces the millisecond difference to -1, 0 or 1; the size check swaps b and
        // a so bigger files sort first.
        int result = Long.signum(a.lastModified() - b.lastModified());
        if (result == 0) {
            result = Long.signum(b.length() - a.length());
        }
        return result;
    }

    @Override
    public int compare(Object a, Object b) {
        return compareFiles((File) a, (File) b);
    }
}
