/*
 * Saves the audio cache map registered under a file name to that private file on a foreground
 * worker. The foreground notification starts in onCreate, before any request runs. Each request
 * keeps the request field until reply sends exactly one outcome broadcast, and onDestroy answers a
 * request still in hand with CANCELLED.
 */
package com.lanrovo.amalmaher.one;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that app-private file. AudioCacheService starts it
 * with startForegroundService and reads its SAVED, ERROR and CANCELLED replies, each with the
 * request's extras.
 */
public class AudioCacheSaver extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * The request in hand until its reply goes out. onDestroy answers it CANCELLED.
     */
    private volatile Intent request;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // A service started with startForegroundService must call startForeground soon after it
        // starts. Doing it in onCreate covers every request. Id 1 differs from AudioCacheUpdater's
        // 2, so the two can run at once.
        startForeground(1, new NotificationCompat.Builder(this, "audio_cache")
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
        if (intent == null) return;
        request = intent;
        String fileName = intent.getStringExtra("com.lanrovo.amalmaher.one.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // ERROR is the default, so a file name with no registered map writes nothing and still
        // gets a reply.
        String result = "ERROR";
        if (null != map) {
            try {
                map.write(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        reply(intent, result);
    }

    /**
     * Only the first reply to a request goes out.
     */
    private synchronized void reply(Intent forRequest, String what) {
        // A null request, or one already answered, sends nothing, so the worker and onDestroy
        // cannot both reply.
        if (null == forRequest || forRequest != request) return;
        request = null;
        Intent intent = new Intent("com.lanrovo.amalmaher.one.AudioCacheSaver.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(forRequest);
        broadcastManager.sendBroadcast(intent);
    }
}
