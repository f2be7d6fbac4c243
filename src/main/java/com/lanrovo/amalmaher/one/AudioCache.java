/*
 * Declares the audio cache and its status listener, which AudioCacheMap.setStatus calls with a URI
 * and its new status.
 */
package com.lanrovo.amalmaher.one;

/**
 * The audio cache that AudioCacheService serves.
 */
public interface AudioCache {

    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }
}
