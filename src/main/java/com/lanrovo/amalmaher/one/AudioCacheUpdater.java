/*
 * Records one finished download in a saved audio cache, whether or not that cache is the one
 * currently registered. It uses the registered map when there is one, so the change is seen in
 * memory too. Otherwise it reads the file, or starts empty when the file is missing, then updates
 * the item and writes the whole map back. It runs in the foreground like AudioCacheSaver, and each
 * request gets exactly one outcome broadcast through the request field and reply.
 */
package com.lanrovo.amalmaher.one;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded and in cache under PATH's file name in the cache of
 * AUDIO_CACHE_FILENAME (the registered map, else the one read from its file, else a new one) and
 * writes that cache file. AudioCacheService starts it with startForegroundService for downloads
 * tagged with a cache that is not current, and reads its SAVED, ERROR and CANCELLED replies, each
 * with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * The request in hand until its reply goes out. onDestroy answers it CANCELLED.
     */
    private volatile Intent request;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification id 2 keeps this apart from AudioCacheSaver's id 1.
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    public void onDestroy() {
        reply(request, "CANCELLED");
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with any other action is dropped before request is set, so it gets no reply at
        // all.
        if (intent == null || !"com.lanrovo.amalmaher.one.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        request = intent;
        String fileName = intent.getStringExtra("com.lanrovo.amalmaher.one.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.lanrovo.amalmaher.one.extra.KEY");
        String path = intent.getStringExtra("com.lanrovo.amalmaher.one.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            // A missing file is not an error here; the new map then holds only this item when
            // written. Any other read failure ends in ERROR.
            if (null == map) {
                map = new AudioCacheMap(null);
                try {
                    map.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // A new cache file
                }
            }
            // Only the last segment of PATH is kept, so getPath later rebuilds the path under the
            // Music directory. A PATH in another directory then resolves to the same name in
            // Music.
            map.setFileName(key, new File(path).getName());
            map.setInCache(key, true);
            // The status goes last, so a status listener on a registered map sees the item already
            // in cache with its file name. If it was DOWNLOADED already, no notice goes out, but
            // the file is still written.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(this, fileName);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        reply(intent, result);
    }

    /**
     * Only the first reply to a request goes out.
     */
    private synchronized void reply(Intent forRequest, String what) {
        // A null request, or one already answered, sends nothing, so the worker and onDestroy
        // never both reply.
        if (null == forRequest || forRequest != request) return;
        request = null;
        Intent intent = new Intent("com.lanrovo.amalmaher.one.AudioCacheUpdater.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(forRequest);
        broadcastManager.sendBroadcast(intent);
    }
}
