/*
 * Downloads one URL to a file over HttpURLConnection on the IntentService worker, and reports its
 * progress by local broadcast. Every broadcast is built by broadcast(), which copies the request's
 * extras into it. The request field doubles as the cancel flag: reply clears it, the read loop
 * stops once it no longer matches, and the finally block deletes the partial file.
 */
package com.lanrovo.amalmaher.one;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI into TO_PATH, asking with ACCEPT_HEADER. Every broadcast carries the
 * request's extras: DOWNLOADING, then PROGRESS (PROGRESS_BYTES, TOTAL_BYTES) as bytes come, then
 * DOWNLOADED, ERROR (ERROR_MESSAGE) or CANCELLED. A failed or cancelled download leaves no file.
 */
public class FileDownloader extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * The request in hand until its last reply goes out. onDestroy answers it CANCELLED, and the
     * download stops at its next read.
     */
    private volatile Intent request;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        Intent current = request;
        // Clearing request here ends the read loop at its next pass, and the worker's own
        // DOWNLOADED or ERROR reply then fails the identity check.
        if (null != current) reply(current, broadcast(current, "CANCELLED"));
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        request = intent;
        File file = new File(intent.getStringExtra("com.lanrovo.amalmaher.one.extra.TO_PATH"));
        // An existing file is refused unless OVERWRITE is true. The error goes out before out is
        // opened, so that file is left alone.
        if (file.exists() && !intent.getBooleanExtra("com.lanrovo.amalmaher.one.extra.OVERWRITE", false)) {
            replyError(intent, file.getPath() + " exists");
            return;
        }
        broadcastManager.sendBroadcast(broadcast(intent, "DOWNLOADING"));
        HttpURLConnection connection = null;
        OutputStream out = null;
        boolean complete = false;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.lanrovo.amalmaher.one.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.lanrovo.amalmaher.one.extra.ACCEPT_HEADER");
            if (null != accept) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Codes 400 and up are errors. Redirects that HttpURLConnection follows by itself do
            // not get here.
            if (code >= 400) {
                replyError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            // "text/html; charset=utf-8" is checked as "text/html".
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.lanrovo.amalmaher.one.extra.UNACCEPTABLE_MIME_TYPES");
            // The listed types are compared in lower case, so the list must hold lower-case types
            // without parameters.
            if (null != type && null != unacceptable
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                replyError(intent, "Unacceptable content type " + type);
                return;
            }
            // Stays -1 when the server sends no length, and PROGRESS then carries a TOTAL_BYTES of
            // -1.
            long total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long done = 0;
            // read runs before the identity check, so after a cancel one last buffer is read and
            // then dropped unwritten.
            for (int n; (n = in.read(buffer)) >= 0 && request == intent; ) {
                out.write(buffer, 0, n);
                done += n;
                broadcastManager.sendBroadcast(broadcast(intent, "PROGRESS")
                        .putExtra("com.lanrovo.amalmaher.one.extra.PROGRESS_BYTES", done)
                        .putExtra("com.lanrovo.amalmaher.one.extra.TOTAL_BYTES", total));
            }
            // out is closed before DOWNLOADED goes out, so listeners see the whole file on disk.
            out.close();
            // After a cancel this reply finds request cleared and returns false, so complete stays
            // false and the finally block deletes the file.
            complete = reply(intent, broadcast(intent, "DOWNLOADED"));
        } catch (IOException e) {
            replyError(intent, e.toString());
        } finally {
            // The finally block runs on every return inside the try as well, including the HTTP
            // and content-type errors.
            if (null != connection) connection.disconnect();
            if (null != out) {
                try {
                    out.close();
                } catch (IOException e) {
                    // Already reported
                }
                // Deletion happens only when out was opened, so a failure before the file was
                // created touches nothing on disk.
                if (!complete) file.delete();
            }
        }
    }

    private Intent broadcast(Intent forRequest, String what) {
        Intent intent = new Intent("com.lanrovo.amalmaher.one.FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(forRequest);
        return intent;
    }

    private void replyError(Intent forRequest, String message) {
        reply(forRequest, broadcast(forRequest, "ERROR").putExtra("com.lanrovo.amalmaher.one.extra.ERROR_MESSAGE", message));
    }

    /**
     * Only the first of DOWNLOADED, ERROR and CANCELLED goes out for a request: false for a later
     * one.
     */
    private synchronized boolean reply(Intent forRequest, Intent reply) {
        // Unlike the cache workers, there is no null check: a null request against a cleared field
        // passes, and sends the reply.
        if (forRequest != request) return false;
        request = null;
        broadcastManager.sendBroadcast(reply);
        return true;
    }
}
