/*
 * Holds one cached URI's state in volatile fields, because the workers write them and other
 * threads read them.
 */
package com.lanrovo.amalmaher.one;

/**
 * One URI of an audio cache: its download status and progress, and the file that holds it.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    volatile Status status = Status.READY;
    volatile int progress;
    /**
     * Set to true only together with a file name, by the updater and by merge.
     */
    volatile boolean inCache;
    volatile String fileName;

    /**
     * READY, not in cache, no file.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
