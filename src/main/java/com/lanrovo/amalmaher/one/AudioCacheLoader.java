/*
 * Loads a saved audio cache file in the background and announces the outcome by local broadcast.
 * IntentService runs onHandleIntent on one worker thread for one request at a time, and the
 * request field lets onDestroy answer CANCELLED for a request still in hand. reply's identity
 * check makes sure each request gets exactly one outcome broadcast.
 */
package com.lanrovo.amalmaher.one;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME into a new map and registers it with
 * AudioCacheService under that name. Replies LOADED, FILE_NOT_FOUND, ERROR or CANCELLED, each
 * with the request's extras (FILENAME and MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * The request in hand until its reply goes out. onDestroy answers it CANCELLED.
     */
    private volatile Intent request;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        reply(request, "CANCELLED");
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        // Kept before any work starts, so a stop during the read can still be answered CANCELLED.
        request = intent;
        String fileName = intent.getStringExtra("com.lanrovo.amalmaher.one.extra.FILENAME");
        String result;
        try {
            // The map starts with no delete listener. It is registered only after a complete read,
            // so a read that throws halfway leaves nothing registered.
            AudioCacheMap map = new AudioCacheMap(null);
            map.read(this, fileName);
            AudioCacheService.registerMap(fileName, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before IOException, so a missing file is reported
            // apart from a failed read.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        reply(intent, result);
    }

    /**
     * Only the first reply to a request goes out.
     */
    private synchronized void reply(Intent forRequest, String what) {
        // A null request, or one already answered, sends nothing. Clearing request inside the
        // synchronized method lets only one of the worker and onDestroy send.
        if (null == forRequest || forRequest != request) return;
        request = null;
        Intent intent = new Intent("com.lanrovo.amalmaher.one.AudioCacheLoader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply carries every extra of the request, so listeners can match it by FILENAME.
        intent.putExtras(forRequest);
        broadcastManager.sendBroadcast(intent);
    }
}
