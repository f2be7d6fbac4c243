/*
 * Tracks per-URI cache items in a ConcurrentHashMap, and notifies a status listener and a delete
 * listener when they are set. Setters create the item on first use, while getItem and getPath only
 * read and hand back an empty item for an unknown URI. makeFileName picks a file name that clashes
 * with neither the Music directory nor any item. merge folds a second map in and deletes duplicate
 * files asynchronously. write and read turn the items into a private file and back, keeping URI,
 * file name, in-cache flag and status; progress is not stored.
 */
package com.lanrovo.amalmaher.one;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The items of one audio cache by URI. Their files lie in the shared Music directory. The
 * workers write and read the items as an app-private cache file.
 */
public class AudioCacheMap {

    /**
     * A shared map with no listeners that holds no items until something writes to it.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    interface DeleteListener {
        void onDeleted(String uri, String path, boolean success);
    }

    /**
     * Both listeners are read into locals at the moment of use, so they can be changed or cleared
     * from another thread.
     */
    AudioCache.StatusListener statusListener;
    DeleteListener deleteListener;
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * putIfAbsent followed by get makes two threads that both miss end up with the same stored
     * item, not one each.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (null == item) {
            items.putIfAbsent(uri, CacheItem.empty());
            item = items.get(uri);
        }
        return item;
    }

    /**
     * Adds the item when it is missing. Only a change of status reaches statusListener.
     */
    void setStatus(String uri, CacheItem.Status status) {
        CacheItem item = item(uri);
        // Setting the same status again changes nothing and sends no notice. The listener runs on
        // the caller's thread.
        if (item.status == status) return;
        item.status = status;
        AudioCache.StatusListener listener = statusListener;
        if (null != listener) listener.onStatusChanged(uri, status);
    }

    void setProgress(String uri, int p100) {
        item(uri).progress = p100;
    }

    void setInCache(String uri, boolean inCache) {
        item(uri).inCache = inCache;
    }

    void setFileName(String uri, String fileName) {
        item(uri).fileName = fileName;
    }

    CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // A missing URI gets a new empty item that is not stored, so writes to it are lost. Use
        // the setters to change an item.
        return (null != item) ? item : CacheItem.empty();
    }

    boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    boolean isInCache(String uri) {
        return getItem(uri).inCache;
    }

    /**
     * "" when the item has no file.
     */
    String getPath(String uri) {
        String fileName = getItem(uri).fileName;
        // Only the file name is stored, and the full path is rebuilt from the Music directory on
        // each call.
        if (null == fileName || fileName.length() <= 0) return "";
        return getDirectory() + "/" + fileName;
    }

    String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * The URI's last path segment, with "-1", "-2" and so on before its extension while a file of
     * that name is in the directory or is an item's. For example, ".../song.mp3" gives "song.mp3"
     * or "song-1.mp3".
     */
    String makeFileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        // A URI with no last segment is named "audio".
        if (null == name || name.length() <= 0) name = "audio";
        int dot = name.lastIndexOf('.');
        // A name with no dot, or only a leading one, is treated as having no extension. For
        // example, "track" gives "track-1", and ".mp3" gives ".mp3-1".
        if (dot <= 0) dot = name.length();
        String fileName = name;
        // The counter stops at the first free name. For example, with "song.mp3" and "song-1.mp3"
        // both taken, dot is 4 and the result is "song-2.mp3".
        for (int n = 1; new File(getDirectory(), fileName).exists() || isFileNameTaken(fileName); n++) {
            fileName = name.substring(0, dot) + "-" + n + name.substring(dot);
        }
        return fileName;
    }

    private boolean isFileNameTaken(String fileName) {
        // This is a linear scan over all items on every candidate name.
        for (CacheItem item : items.values()) {
            if (fileName.equals(item.fileName)) return true;
        }
        return false;
    }

    /**
     * Folds other's items into this map. An item cached only in other takes other's file. Where
     * both hold a file, this map's stays and other's is deleted and reported to deleteListener.
     */
    void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String uri = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(uri);
            if (null == mine) {
                // The other map's item object itself is stored here, not a new one.
                items.put(uri, theirs);
            } else if (theirs.inCache && !mine.inCache) {
                // The item keeps its own status and progress and takes only the file and the
                // in-cache flag.
                mine.fileName = theirs.fileName;
                mine.inCache = true;
            } else if (theirs.inCache) {
                final String path = other.getPath(uri);
                // Nothing is deleted when the other item has no file or its path is the same file
                // as this item's. The other map's path is taken now, before the task runs.
                if (path.length() > 0 && !path.equals(getPath(uri))) {
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public final void onComplete(boolean deleted) {
                            // The listener is read when the delete finishes, so the one set at
                            // that moment is the one told.
                            DeleteListener listener = deleteListener;
                            if (null != listener) listener.onDeleted(uri, path, deleted);
                        }
                    }).execute(new String[]{path});
                }
            }
        }
    }

    /**
     * Writes the items (URI, file name, in-cache flag, status) to the app-private file.
     */
    void write(Context context, String fileName) throws IOException {
        // The copy fixes the entry set, so the count written first always equals the entries that
        // follow, even while other threads change the map.
        Map<String, CacheItem> snapshot = new HashMap<String, CacheItem>(items);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try {
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                // A null file name is written as "", and read turns "" back into null.
                out.writeUTF((null != item.fileName) ? item.fileName : "");
                out.writeBoolean(item.inCache);
                out.writeUTF(item.status.name());
            }
        } finally {
            out.close();
        }
    }

    /**
     * Reads what write wrote into this map. FileNotFoundException when there is no such file.
     */
    void read(Context context, String fileName) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            // Entries go through item(), so a read into a map that already has items updates or
            // adds to them and drops none. A truncated file throws EOFException partway, with the
            // entries read so far already applied.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = item(in.readUTF());
                String itemFileName = in.readUTF();
                item.fileName = (itemFileName.length() > 0) ? itemFileName : null;
                item.inCache = in.readBoolean();
                item.status = CacheItem.Status.valueOf(in.readUTF());
            }
        } finally {
            in.close();
        }
    }
}
