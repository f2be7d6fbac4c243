/*
 * Keeps the in-memory audio cache map for the current cache name and drives separate services:
 * FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader write and read cache files,
 * and AudioCacheUpdater records downloads for other cache files. Requests arrive as start intents
 * or direct calls. Results come back as local broadcasts to the four receivers, which update the
 * map and re-announce events as AudioCache broadcasts. Shared state ties them together: the static
 * registry of maps by name, the names of the save and load in progress, and a pending-URI set with
 * a counter that keeps the service in the foreground while downloads run.
 */
package com.lanrovo.amalmaher.one;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCache {
    /**
     * Local (in-process) broadcast manager, set in onCreate; every receiver registration and every
     * outgoing AudioCache broadcast goes through it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the cache file that currentMap belongs to. SAVE_CACHE and LOAD_CACHE fall back to it
     * when no name is given, saveCurrent saves under it, and downloader events carrying it count
     * as belonging to the current cache.
     */
    String currentFileName = "";
    /**
     * Map that all item reads and writes act on. It is replaced by selectCache and by a
     * merge-and-delete load, and it is null after onDestroy, which is why the public accessors
     * check for null.
     */
    AudioCacheMap currentMap;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Static registry of maps keyed by cache name or path, shared by every instance of the class
     * and created on first registration. A ConcurrentHashMap is used, so it holds no null keys or
     * values; registerMap removes an entry instead of storing null.
     */
    private static Map<String, AudioCacheMap> caches;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the save now running, or "" when none. startSaving drops a second request for the
     * same name, and saver replies for any other name are ignored.
     */
    private String savingFileName;
    /**
     * Name of the load now running, or "" when none. loadFile drops a repeated request for it, and
     * loader CANCELLED, ERROR and FILE_NOT_FOUND replies only act when they match it.
     */
    private String loadingFileName;
    /**
     * hasChanged compares these two times. lastChangeTime is set on every item status change and
     * after loads. lastSavedTime is set only when the saver confirms the save in progress, to the
     * time that save started.
     */
    private long lastChangeTime;
    private long lastSavedTime;
    /**
     * Optional extra listener; itemListener forwards each item status change to it when it is
     * non-null.
     */
    private AudioCache.StatusListener statusListener;
    /**
     * URIs whose downloads this service started or saw begin. The set is created on first use and
     * set back to null whenever the last URI is removed, so every reader must check it for null
     * first.
     */
    private Set<String> pendingDownloads;
    /**
     * Downloads counted as running. Each decrement that brings it to zero or below resets it to 0,
     * saves the current cache if it changed and takes the service out of the foreground.
     */
    private int activeDownloads;
    /**
     * Cache name waiting to be loaded once the running save ends; "" when nothing waits. Each
     * saver reply for the running save loads it and clears it.
     */
    private String queuedLoadName = "";

    /**
     * Attached to every map this service adopts. It stamps lastChangeTime first, so hasChanged
     * turns true before anyone hears of the change, then sends STATUS_CHANGE and calls the
     * optional statusListener.
     */
    private AudioCache.StatusListener itemListener = new AudioCache.StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.Status newStatus) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(uri, newStatus);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(uri, newStatus);
            }
        }
    };

    /**
     * Turns the outcome of a delete reported by a map into a DELETED broadcast, or into an ERROR
     * broadcast whose message names the path that could not be deleted.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String fileName, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(fileName, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(fileName, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * A null or empty name is ignored, and a null map removes the entry. For example,
     * registerMap("a", m) followed by registerMap("a", null) leaves nothing under "a". Registering
     * under a name that is already taken replaces the old map.
     */
    public static void registerMap(String nameOrPath, AudioCacheMap map) {
        if (null == nameOrPath || nameOrPath.length() <= 0) return;
        if (null == caches) caches = new ConcurrentHashMap<>();
        if (null != map) caches.put(nameOrPath, map);
        else caches.remove(nameOrPath);
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is registered under the name.
     */
    public static AudioCacheMap getCacheMap(String nameOrPath) {
        if (null == nameOrPath || nameOrPath.length() <= 0 || null == caches) return null;
        return caches.get(nameOrPath);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new Binder built around this instance, so bound clients can call the
        // public methods directly rather than sending start intents.
        return new Binder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, rather than onBind, when clients bind
        // again after all of them have unbound.
        return true;
    }

    /**
     * Creates the notification channel, makes sure a map exists with the status listener attached,
     * and registers the four receivers. Each receiver is registered only while its field is null,
     * so a second pass does not register it twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O on. The "audio_cache" ID must match the one used in
        // getNotificationBuilder, or download notifications have no channel to post to on those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // AudioCacheMap.EMPTY is treated like null here: a new private map is made instead of
        // writing into the shared EMPTY instance.
        if (null == currentMap || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(mapListener);
        }
        // Without this listener, status changes on the map would not stamp lastChangeTime, so
        // hasChanged would stay false and nothing would be saved.
        currentMap.statusListener = itemListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanrovo.amalmaher.one.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lanrovo.amalmaher.one.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lanrovo.amalmaher.one.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lanrovo.amalmaher.one.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lanrovo.amalmaher.one.FileDownloader.broadcast.ERROR");
            // An intent matches a filter only if every category it carries appears in the filter,
            // so CATEGORY_DEFAULT is needed for broadcasts that add it, as this service's own
            // broadcasts do.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanrovo.amalmaher.one.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lanrovo.amalmaher.one.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lanrovo.amalmaher.one.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Starting from "" means that replies arriving before any save has started match
            // nothing and are ignored.
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanrovo.amalmaher.one.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lanrovo.amalmaher.one.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lanrovo.amalmaher.one.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lanrovo.amalmaher.one.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanrovo.amalmaher.one.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.lanrovo.amalmaher.one.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.lanrovo.amalmaher.one.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Unregisters the receivers first so that no reply changes state during teardown. The saving
     * name is cleared before saveCurrent, so a save still marked as running cannot block this
     * final save. The map's listeners are then detached so it stops calling into the destroyed
     * service.
     */
    @Override
    public void onDestroy() {
        if (null != downloaderReceiver) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (null != loaderReceiver) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (null != updaterReceiver) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before currentMap is set to null below, because saveCurrent hands the map to
        // startSaving, which registers it under currentFileName for the saver to use.
        saveCurrent();
        if (null != currentMap) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    @SuppressWarnings("all")
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        if (action.equals("com.lanrovo.amalmaher.one.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.lanrovo.amalmaher.one.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.lanrovo.amalmaher.one.extra.FILENAME");
            if ((null == fileName || fileName.length() == 0) && null != currentFileName && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save is skipped when nothing has changed since the
            // start time of the last confirmed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.lanrovo.amalmaher.one.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanged()) saveToCache(fileName);
        } else if (action.equals("com.lanrovo.amalmaher.one.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.lanrovo.amalmaher.one.extra.FILENAME");
            if ((null == fileName || fileName.length() == 0) && null != currentFileName && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadFile(fileName);
        } else if (action.equals("com.lanrovo.amalmaher.one.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.lanrovo.amalmaher.one.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.lanrovo.amalmaher.one.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.lanrovo.amalmaher.one.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.lanrovo.amalmaher.one.extra.AUTOPLAY", false);
            // The PendingIntent is passed on to the downloader and sent back in the DOWNLOADED
            // reply, where it is fired if AUTOPLAY is set.
            PendingIntent pendingIntent = intent.getParcelableExtra("com.lanrovo.amalmaher.one.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoPlay, pendingIntent);
        } else if (action.equals("com.lanrovo.amalmaher.one.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.lanrovo.amalmaher.one.extra.FROM_URI");
            deleteDownload(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Saves under the current name only when there are unsaved changes. Called from onDestroy and
     * each time the active download count drops to zero.
     */
    private void saveCurrent() {
        if (hasChanged()) {
            startSaving(currentFileName, currentMap);
        }
    }

    /**
     * Example: a save starts at 900 and is confirmed, so lastSavedTime is 900. An item then
     * changes at 1000, and 1000 > 900 makes this true. If no change follows, 900 > 900 is false.
     */
    private boolean hasChanged() {
        return (lastChangeTime > lastSavedTime);
    }

    /**
     * Does nothing for an empty name, a null map or a save already running under the same name.
     * Otherwise it registers the map under the name, because only the name is sent to the saver.
     * The start time goes in TIMESTAMP, and the saver's SAVED reply hands it back as
     * lastSavedTime.
     */
    private void startSaving(String fileName, AudioCacheMap cacheMap) {
        if (null == fileName || fileName.length() <= 0 || null == cacheMap) return;
        if (fileName.equals(savingFileName)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerMap(fileName, cacheMap);
        intent.putExtra("com.lanrovo.amalmaher.one.extra.FILENAME", fileName);
        intent.putExtra("com.lanrovo.amalmaher.one.extra.TIMESTAMP", System.currentTimeMillis());
        // Set before the service is started so that a reply arriving right away already matches
        // savingFileName.
        savingFileName = fileName;
        // ContextCompat uses startForegroundService from Android O on and startService below it.
        ContextCompat.startForegroundService(this, intent);
    }

    final void saveToCache(String fileName) {
        startSaving(fileName, currentMap);
    }

    /**
     * Ignores an empty name or a load already running under the same name. The loader's reply is
     * handled by AudioCacheLoaderReceiver. A queued load for the same name is cleared because this
     * request now covers it.
     */
    final void loadFile(String fileName) {
        if (null == fileName || fileName.length() <= 0 || fileName.equals(loadingFileName)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.lanrovo.amalmaher.one.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(intent);
        if (fileName.equals(queuedLoadName)) {
            queuedLoadName = "";
        }
    }

    /**
     * Makes fileName the current cache. If no map is registered for it, a fresh empty map becomes
     * current at once, is registered, and a load is requested. If a map is registered, it gets
     * this service's listeners and becomes current. With allowMerge, the map in use until now is
     * first passed to the adopted map's merge.
     */
    final void selectCache(String fileName, boolean allowMerge) {
        AudioCacheMap newMap = getCacheMap(fileName);
        if (null == newMap) {
            // First time cache has been loaded into memory
            currentMap = new AudioCacheMap(mapListener);
            currentMap.statusListener = itemListener;
            registerMap(fileName, currentMap);
            loadFile(fileName);
        } else {
            newMap.deleteListener = mapListener;
            newMap.statusListener = itemListener;
            if (allowMerge && null != currentMap && newMap != currentMap) {
                newMap.merge(currentMap);
            }
            currentMap = newMap;
        }
        // Updated in both branches, so later saves, downloads and downloader events use the new
        // name even while its load is still running.
        currentFileName = fileName;
    }

    /**
     * This and the following item accessors do nothing, or return an empty value, when currentMap
     * is null, as it is after onDestroy.
     */
    public final void setStatus(String fromUri, CacheItem.Status status) {
        if (null != currentMap) {
            currentMap.setStatus(fromUri, status);
        }
    }

    public final void setProgress(String fromUri, int p100) {
        if (null != currentMap) {
            currentMap.setProgress(fromUri, p100);
        }
    }

    /**
     * Pinning maps straight onto the map's in-cache flag.
     */
    public final void setPinned(String fromUri, boolean pin) {
        if (null != currentMap) {
            currentMap.setInCache(fromUri, pin);
        }
    }

    public final CacheItem getItem(String fromUri) {
        // With no map, CacheItem.empty() is returned rather than null, so callers need no null
        // check.
        return (currentMap != null) ? currentMap.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean hasItem(String fromUri) {
        return (currentMap != null) && currentMap.hasItem(fromUri);
    }

    public final boolean isInCache(String fromUri) {
        return (currentMap != null) && currentMap.isInCache(fromUri);
    }

    public final String getPath(String fromUri) {
        return (currentMap != null) ? currentMap.getPath(fromUri) : "";
    }

    public final boolean requestDownload(String uri) {
        // A plain request: no overwrite, no auto-play and no PendingIntent.
        return download(uri, false, false, null);
    }

    /**
     * A URI that is already pending returns true without touching the counter or the notification.
     * Otherwise each call that starts a download counts one active download and keeps the service
     * in the foreground.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoPlay, PendingIntent pendingIntent) {
        // The pending check comes before the null and empty checks, so a repeated request returns
        // true without counting a second download.
        if (isPending(uri)) return true;
        if (null == currentMap || null == uri || uri.length() <= 0) return false;
        // A cached entry counts only if its file still exists. If the file is gone, the code falls
        // through and downloads it again. The READY status and the ALREADY_IN_CACHE broadcast
        // answer the request without using the downloader.
        if (!overwrite && currentMap.isInCache(uri)) {
            String path = currentMap.getPath(uri);
            if (new File(path).exists()) {
                currentMap.setStatus(uri, CacheItem.Status.READY);
                Intent intent = new Intent();
                intent.setAction("com.lanrovo.amalmaher.one.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.lanrovo.amalmaher.one.extra.FROM_URI", uri);
                intent.putExtra("com.lanrovo.amalmaher.one.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(intent);
                return true;
            }
        }
        // Returning here, before the counter is raised and startForeground is called, keeps the
        // count and the foreground state unchanged when storage cannot be written.
        if (!Storage.isWritable()) return false;
        // Show progress in the notification panel
        Notification notification = getNotificationBuilder().setContentText("").build();
        activeDownloads++;
        // Uses the same notification ID as the progress updates in FileDownloaderReceiver, so
        // those updates replace this notification rather than adding new ones.
        startForeground(R.id.audio_download_notification, notification);
        currentMap.setStatus(uri, CacheItem.Status.QUEUED);
        // The target directory is created before the file name is stored, so getPath below returns
        // a path the downloader can write to.
        new File(currentMap.getDirectory()).mkdirs();
        String fileName = currentMap.makeFileName(uri);
        currentMap.setFileName(uri, fileName);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.lanrovo.amalmaher.one.extra.FROM_URI", uri);
        intent.putExtra("com.lanrovo.amalmaher.one.extra.TO_PATH", currentMap.getPath(uri));
        intent.putExtra("com.lanrovo.amalmaher.one.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.lanrovo.amalmaher.one.extra.AUTOPLAY", autoPlay);
        // The current cache name travels with the download, so FileDownloaderReceiver can tell
        // whether a later event belongs to the current cache or to another cache file.
        intent.putExtra("com.lanrovo.amalmaher.one.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.lanrovo.amalmaher.one.extra.TIMESTAMP", System.currentTimeMillis());
        if (pendingIntent != null) {
            intent.putExtra("com.lanrovo.amalmaher.one.extra.AUTOPLAY_INTENT", pendingIntent);
        }
        // The downloader always gets OVERWRITE false; the overwrite argument here only decides
        // whether the already-in-cache check above is skipped.
        intent.putExtra("com.lanrovo.amalmaher.one.extra.OVERWRITE", false);
        // Responses of type text/html are listed as unacceptable for the downloader.
        ArrayList<String> unacceptableTypes = new ArrayList<String>();
        unacceptableTypes.add("text/html");
        intent.putStringArrayListExtra("com.lanrovo.amalmaher.one.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
        startService(intent);
        // Tracked only after the service has been started. A later request for the same URI then
        // returns true at the first line without starting another download.
        trackDownload(uri);
        return true;
    }

    /**
     * Returns false when there is no map, the URI is empty, storage cannot be written or the entry
     * is not in the cache. An empty stored path returns true with nothing changed. Otherwise it
     * returns true at once, while the delete itself may still be running.
     */
    public final boolean deleteDownload(String fromUri) {
        if (null == currentMap || null == fromUri || fromUri.length() <= 0 || !Storage.isWritable())
            return false;
        if (!currentMap.isInCache(fromUri)) return false;
        String path = currentMap.getPath(fromUri);
        if (null == path || path.length() <= 0) return true;
        // An existing file is deleted on a background task. On success the entry is cleared and
        // set to READY, and DELETED is broadcast. On failure only an ERROR with the path in its
        // message is sent.
        if (new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.Callback() {
                @Override
                public final void onComplete(boolean deleted) {
                    if (deleted) {
                        AudioCacheService.this.currentMap.setInCache(fromUri, false);
                        AudioCacheService.this.currentMap.setStatus(fromUri, CacheItem.Status.READY);
                        AudioCacheService.this.broadcastDeleted(fromUri, path);
                    } else {
                        AudioCacheService.this.broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                    }
                }
            }).execute(new String[]{path});
        } else {
            // A file that is already gone needs no task: the entry is cleared at once and no
            // DELETED broadcast is sent.
            currentMap.setInCache(fromUri, false);
            currentMap.setStatus(fromUri, CacheItem.Status.READY);
        }
        return true;
    }

    /**
     * A generic error: FILE is "" and there is no ERROR_MESSAGE extra, so receivers cannot tell
     * which item failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.lanrovo.amalmaher.one.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanrovo.amalmaher.one.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.lanrovo.amalmaher.one.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanrovo.amalmaher.one.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.lanrovo.amalmaher.one.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.lanrovo.amalmaher.one.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanrovo.amalmaher.one.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.lanrovo.amalmaher.one.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanrovo.amalmaher.one.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.lanrovo.amalmaher.one.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanrovo.amalmaher.one.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name, so receivers can rebuild it with
     * CacheItem.Status.valueOf.
     */
    void broadcastStatusChange(String fileName, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.lanrovo.amalmaher.one.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanrovo.amalmaher.one.extra.STATUS", status.name());
        intent.putExtra("com.lanrovo.amalmaher.one.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lanrovo.amalmaher.one.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanrovo.amalmaher.one.extra.FROM_URI", fromUri);
        intent.putExtra("com.lanrovo.amalmaher.one.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for downloads of the current cache and again when AudioCacheUpdater confirms a download
     * for another cache file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lanrovo.amalmaher.one.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanrovo.amalmaher.one.extra.FROM_URI", fromUri);
        intent.putExtra("com.lanrovo.amalmaher.one.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the "notfound_" flag that markNotFound sets in the private preferences file
     * "AudioCacheService". An empty name gives false without reading preferences.
     */
    static boolean isNotFound(Context context, String fileName) {
        boolean result = false;
        if (fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (null != prefs) {
                result = prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return result;
    }

    /**
     * Sets the flag for the name; apply writes it in the background. No code here clears it, so
     * once set it stays set.
     */
    private static void markNotFound(Context context, String fileName) {
        if (null == fileName || fileName.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (null == prefs) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (null == editor) return;
        editor.putBoolean("notfound_" + fileName, true);
        editor.apply();
    }

    /**
     * Built once and reused, so download and progress updates post through the same builder.
     * Ongoing keeps it on screen, and only-alert-once stops each progress update from alerting
     * again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet ignores a URI that is already present, so calling this twice for one URI adds one
     * entry.
     */
    private void trackDownload(String fromUri) {
        if (null == pendingDownloads) pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(fromUri);
    }

    final boolean isPending(String fromUri) {
        return (null != pendingDownloads) && null != fromUri && pendingDownloads.contains(fromUri);
    }

    // ======================= Receivers

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.lanrovo.amalmaher.one.extra.AUDIO_CACHE_FILENAME");
            boolean forCurrentCache = null != audioCacheFileName && audioCacheFileName.equals(currentFileName);
            if ("com.lanrovo.amalmaher.one.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanrovo.amalmaher.one.extra.FROM_URI");
                // A download this service did not start is counted here the first time it is seen,
                // so its later end event brings the counter back down.
                if (null != fromUri && fromUri.length() > 0 && (forCurrentCache || currentMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.lanrovo.amalmaher.one.extra.TO_PATH");
                    currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Downloads started elsewhere also become pending here, so their later events
                    // are matched by isPending, and count as active until then.
                    if (!AudioCacheService.this.isPending(fromUri)) activeDownloads++;
                    trackDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.lanrovo.amalmaher.one.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanrovo.amalmaher.one.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    // The URI is marked in cache and DOWNLOADED, and the auto-play PendingIntent
                    // is fired if requested; a cancelled PendingIntent is ignored.
                    if (forCurrentCache || currentMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.lanrovo.amalmaher.one.extra.TO_PATH");
                        currentMap.setInCache(fromUri, true);
                        currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.lanrovo.amalmaher.one.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.lanrovo.amalmaher.one.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                        // Computed before the URI is removed from the pending set below; checking
                        // afterwards would always miss.
                        boolean updateNotification = forCurrentCache || AudioCacheService.this.isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (updateNotification) {
                            activeDownloads--;
                            // Example: with two downloads running the count is 2. The first
                            // DOWNLOADED leaves 1 and the service stays in the foreground. The
                            // second brings it to 0, saves the cache if it changed and removes the
                            // notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                // And stop the notification
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs for every download of another cache file, even when the block above
                    // already updated the current map. The updater writes the result into that
                    // cache file.
                    if (!forCurrentCache) {
                        // Update the cache file the download belongs to
                        String toPath = intent.getStringExtra("com.lanrovo.amalmaher.one.extra.TO_PATH");
                        if (audioCacheFileName != null && audioCacheFileName.length() > 0
                                && fromUri != null && fromUri.length() > 0
                                && toPath != null && toPath.length() > 0) {
                            Intent updaterIntent = new Intent("com.lanrovo.amalmaher.one.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // All of the downloader's extras are copied, including AUTOPLAY and
                            // AUTOPLAY_INTENT, which the updater's SAVED reply reads. KEY, PATH
                            // and the cache name are then set explicitly.
                            if (null != intent) updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.lanrovo.amalmaher.one.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            updaterIntent.putExtra("com.lanrovo.amalmaher.one.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.lanrovo.amalmaher.one.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.lanrovo.amalmaher.one.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanrovo.amalmaher.one.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0 && (forCurrentCache || currentMap.hasItem(fromUri))) {
                    long p = intent.getLongExtra("com.lanrovo.amalmaher.one.extra.PROGRESS_BYTES", 0);
                    long t = intent.getLongExtra("com.lanrovo.amalmaher.one.extra.TOTAL_BYTES", 0);
                    // Show progress in the notification panel
                    String toPath = intent.getStringExtra("com.lanrovo.amalmaher.one.extra.TO_PATH");
                    // The shown name is the text after the last '/' or, if there is none, after
                    // the last '\\'. For example, "/a/b/x.mp3" gives "x.mp3", and a path with no
                    // separator is shown whole.
                    String fileName = "";
                    if (toPath != null) {
                        int k = toPath.lastIndexOf('/');
                        if (k < 0) k = toPath.lastIndexOf('\\');
                        if (k >= 0) fileName = toPath.substring(k + 1);
                        else fileName = toPath;
                    }
                    // Byte counts are cast to int for the progress bar. Posting under the
                    // foreground notification's ID replaces that notification.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) t, (int) p, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.lanrovo.amalmaher.one.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanrovo.amalmaher.one.extra.FROM_URI");
                // A cancel marks the item CANCELLED, and for the current cache or a pending URI it
                // also ends the tracking just as a finished download does.
                if (null != fromUri && fromUri.length() > 0 && (forCurrentCache || currentMap.hasItem(fromUri))) {
                    currentMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (forCurrentCache || AudioCacheService.this.isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            // And stop the notification
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.lanrovo.amalmaher.one.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanrovo.amalmaher.one.extra.FROM_URI");
                // An error marks the item ERROR and sends an AudioCache ERROR broadcast. The
                // download-ending bookkeeping follows the same rules as for CANCELLED.
                if (null != fromUri && fromUri.length() > 0 && (forCurrentCache || currentMap.hasItem(fromUri))) {
                    currentMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    String message = intent.getStringExtra("com.lanrovo.amalmaher.one.extra.ERROR_MESSAGE");
                    // A non-empty message goes out in its own ERROR intent, with the URI as FILE.
                    // Otherwise the ERROR intent carries an empty FILE.
                    if (null != message && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.lanrovo.amalmaher.one.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.lanrovo.amalmaher.one.extra.ERROR_MESSAGE", message);
                        errorIntent.putExtra("com.lanrovo.amalmaher.one.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (forCurrentCache || AudioCacheService.this.isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            // And stop the notification
                            stopForeground(true);
                        }
                    }
                }
            }
        }

        /**
         * Announces that a download started, under the AudioCache DOWNLOADING action, with the
         * source URI and target path.
         */
        void broadcastDownloading(String fromUri, String toPath) {
            Intent intent = new Intent();
            intent.setAction("com.lanrovo.amalmaher.one.AudioCache.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.lanrovo.amalmaher.one.extra.FROM_URI", fromUri);
            intent.putExtra("com.lanrovo.amalmaher.one.extra.TO_PATH", toPath);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which come back keyed by URI in KEY. SAVED
     * broadcasts DOWNLOADED in every case but adjusts the counters only for pending URIs.
     * CANCELLED and ERROR only end the tracking of pending URIs and broadcast nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanrovo.amalmaher.one.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.lanrovo.amalmaher.one.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.lanrovo.amalmaher.one.extra.PATH");
                    // Fires auto-play from the copied downloader extras; a cancelled PendingIntent
                    // is ignored.
                    boolean autoPlay = intent.getBooleanExtra("com.lanrovo.amalmaher.one.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.lanrovo.amalmaher.one.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                    // Only URIs still pending were counted, so only they decrement the counter;
                    // anything else would push it below the real number of downloads.
                    boolean updateNotification = AudioCacheService.this.isPending(uri);
                    if (updateNotification) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            // And stop the notification
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
            } else if ("com.lanrovo.amalmaher.one.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.lanrovo.amalmaher.one.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (AudioCacheService.this.isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            // And stop the notification
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.lanrovo.amalmaher.one.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.lanrovo.amalmaher.one.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (AudioCacheService.this.isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            // And stop the notification
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies for the save now running. Each of SAVED, CANCELLED and ERROR
     * clears savingFileName and then starts any queued load, so a queued load waits until the save
     * has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanrovo.amalmaher.one.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.lanrovo.amalmaher.one.extra.FILENAME");
                // Replies for names other than the save in progress are ignored. Setting
                // lastSavedTime to the save's start keeps a change made during the save unsaved.
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSavedTime = intent.getLongExtra("com.lanrovo.amalmaher.one.extra.TIMESTAMP", System.currentTimeMillis());
                    broadcastSaved(fileName);
                    savingFileName = "";
                    // Are we waiting to load something else?
                    if (null != queuedLoadName && queuedLoadName.length() > 0) {
                        loadFile(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if ("com.lanrovo.amalmaher.one.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // lastSavedTime is left alone here, so hasChanged stays true and the next
                // saveCurrent tries the save again.
                String fileName = intent.getStringExtra("com.lanrovo.amalmaher.one.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    // Are we waiting to load something else?
                    if (null != queuedLoadName && queuedLoadName.length() > 0) {
                        loadFile(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if ("com.lanrovo.amalmaher.one.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.lanrovo.amalmaher.one.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // The failure is reported with the generic ERROR broadcast, which does not
                    // name the cache file.
                    broadcastError();
                    savingFileName = "";
                    // Are we waiting to load something else?
                    if (null != queuedLoadName && queuedLoadName.length() > 0) {
                        loadFile(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. A normal LOADED for the current name adopts and merges the
     * loaded map. With MERGE_AND_DELETE, another cache's map is merged and its file is removed.
     * CANCELLED, FILE_NOT_FOUND and ERROR only act on the load now running.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanrovo.amalmaher.one.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.lanrovo.amalmaher.one.extra.FILENAME");
                if (null != fileName && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.lanrovo.amalmaher.one.extra.MERGE_AND_DELETE", false);
                    // Acts only when the loaded name differs from the current one and a map is
                    // registered for it. That map gets the listeners and the current map merged
                    // into it, then becomes current under currentFileName. The other name's
                    // private file is deleted, marked not found and dropped from the registry.
                    if (mergeAndDelete) {
                        boolean done = false;
                        if (!fileName.equals(currentFileName)) {
                            AudioCacheMap otherMap = getCacheMap(fileName);
                            if (otherMap != null) {
                                otherMap.deleteListener = mapListener;
                                otherMap.statusListener = itemListener;
                                if (otherMap != currentMap && null != currentMap) {
                                    otherMap.merge(currentMap);
                                }
                                currentMap = otherMap;
                                // Re-registers under the current name so that the next save of
                                // currentFileName writes the merged map.
                                registerMap(currentFileName, currentMap);
                                // Delete fileName after all
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public final void onComplete(boolean deleted) {
                                            // do nothing
                                        }
                                    }).execute(new String[]{path});
                                }
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                if (null != fileName && fileName.length() > 0 && null != caches) {
                                    caches.remove(fileName);
                                }
                                done = true;
                            }
                        }
                        if (done) {
                            // Stamping the change time makes hasChanged true, so the merged result
                            // is saved by the next saveCurrent or ONLY_IF_CHANGED save.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // Is the loaded file the one we're after?
                        if (fileName.equals(currentFileName)) {
                            // allowMerge is true, so the map in use until now is passed to the
                            // loaded map's merge before the switch. The change stamp that follows
                            // marks the result as unsaved.
                            selectCache(fileName, true);
                            if (fileName.equals(queuedLoadName)) {
                                queuedLoadName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        } else if (fileName.equals(loadingFileName)) {
                            // Loaded for a LOAD_CACHE request of another name: registered only.
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.lanrovo.amalmaher.one.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.lanrovo.amalmaher.one.extra.FILENAME");
                // Only the load now running is reported as cancelled and cleared; other names are
                // ignored.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.lanrovo.amalmaher.one.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.lanrovo.amalmaher.one.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lanrovo.amalmaher.one.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is only recorded as not found, with no broadcast.
                // Otherwise it ends the running load with a generic ERROR.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.lanrovo.amalmaher.one.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.lanrovo.amalmaher.one.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lanrovo.amalmaher.one.extra.MERGE_AND_DELETE", false);
                // Errors in merge mode are ignored; other errors end the running load with a
                // generic ERROR.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }
}
