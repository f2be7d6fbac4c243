/*
 * Exercises AudioCacheService under Robolectric through both of its entry points: intents with
 * CACHE action names, and direct calls on the instance taken from its binder. Cache maps are
 * prepared by writing AudioCacheMap files into the app's private file area. Outcomes are read from
 * local broadcasts collected by Device.listen and from the service's own queries. Robolectric only
 * records started services and queues broadcasts on the main looper, so each step is followed by
 * Device.runStartedServices or Device.idle before anything is asserted.
 */
package com.lanrovo.amalmaher.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * These are the prefixes for extra keys and for cache action and broadcast names, and
     * FileDownloaderTest reuses both.
     */
    static final String EXTRA = "com.lanrovo.amalmaher.one.extra.";
    static final String CACHE = "com.lanrovo.amalmaher.one.AudioCache.";
    private static final String URI = "https://example.com/a.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The controller keeps one service instance for the whole test, so state set by direct calls
     * is still there for later started commands.
     */
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        Device.start();
        // FileDeleteTask deletes at once; its result still comes on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The cast is unchecked because Binder's type argument is erased at run time.
        service = ((Binder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    private void start(String action, Intent extras) throws Exception {
        // The action is CACHE plus action. plus the name, for example action.LOAD_CACHE.
        // startCommand calls onStartCommand directly, and runStartedServices then runs whatever
        // that command started.
        controller.withIntent(new Intent(CACHE + "action." + action).putExtras(extras)).startCommand(0, 1);
        Device.runStartedServices();
    }

    private static Intent fileName(String name) {
        return new Intent().putExtra(EXTRA + "FILENAME", name);
    }

    /**
     * A cache file holding uri, downloaded and in cache as fileName.
     */
    private void saveCacheFile(String cacheName, String uri, String fileName) throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFileName(uri, fileName);
        map.setInCache(uri, true);
        map.setStatus(uri, CacheItem.Status.DOWNLOADED);
        // Writes the map under cacheName in the app's file area, which is where selectCache and
        // LOAD_CACHE look for it by that name.
        map.write(app, cacheName);
    }

    @Test
    public void selectCacheLoadsItsFile() throws Exception {
        saveCacheFile("cache", URI, "a.mp3");
        List<Intent> loaded = Device.listen(CACHE + "broadcast.LOADED");
        List<Intent> errors = Device.listen(CACHE + "broadcast.ERROR");
        // The load runs in a started service, so it has to be run before the LOADED broadcast is
        // checked.
        service.selectCache("cache", true);
        Device.runStartedServices();
        assertEquals("cache", loaded.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(URI).status);
        assertTrue(service.hasItem(URI));
        assertTrue(service.isInCache(URI));
        // The path is built from the map's directory and the stored file name, a.mp3.
        assertEquals(service.currentMap.getDirectory() + "/a.mp3", service.getPath(URI));

        start("LOAD_CACHE", fileName("cache"));
        // Loading the same file again by intent sends a second LOADED broadcast.
        assertEquals(2, loaded.size());
        start("LOAD_CACHE", fileName("missing"));
        // A cache file that does not exist gives one ERROR broadcast instead.
        assertEquals(1, errors.size());
    }

    @Test
    public void saveCacheWritesTheCurrentMapOnlyIfChanged() throws Exception {
        List<Intent> saved = Device.listen(CACHE + "broadcast.SAVED");
        // QUEUED is set first so that the check below can show the status reached the file.
        service.setStatus(URI, CacheItem.Status.QUEUED);
        start("SAVE_CACHE", fileName("saved"));
        assertEquals("saved", saved.get(0).getStringExtra(EXTRA + "FILENAME"));
        AudioCacheMap read = new AudioCacheMap(null);
        read.read(app, "saved");
        assertEquals(CacheItem.Status.QUEUED, read.getItem(URI).status);

        app.deleteFile("saved");
        // Nothing has changed since the last save, so ONLY_IF_CHANGED skips the write and the
        // deleted file stays absent.
        start("SAVE_CACHE", fileName("saved").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertFalse(app.getFileStreamPath("saved").exists());
    }

    @Test
    public void deleteRemovesACachedDownload() throws Exception {
        saveCacheFile("cache", URI, "a.mp3");
        service.selectCache("cache", false);
        Device.runStartedServices();
        // The cache file only records the download, so the file itself is created here to give
        // DELETE something to remove.
        File file = new File(service.getPath(URI));
        file.getParentFile().mkdirs();
        file.createNewFile();
        List<Intent> deleted = Device.listen(CACHE + "broadcast.DELETED");
        start("DELETE", new Intent().putExtra(EXTRA + "FROM_URI", URI));
        assertFalse(file.exists());
        assertEquals(URI, deleted.get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), deleted.get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(service.isInCache(URI));
        // After the delete the item is still known, with its status back to READY and no longer in
        // cache.
        assertEquals(CacheItem.Status.READY, service.getItem(URI).status);
    }

    @Test
    public void mergeAndDeleteFoldsASecondCacheIntoTheCurrent() throws Exception {
        saveCacheFile("main", URI, "a.mp3");
        service.selectCache("main", false);
        Device.runStartedServices();
        saveCacheFile("second", "https://example.com/b.mp3", "b.mp3");
        List<Intent> loaded = Device.listen(CACHE + "broadcast.LOADED");
        // AudioCacheLoader is started directly with MERGE_AND_DELETE, and its LOADED broadcast
        // names the file that was merged in.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtras(fileName("second"))
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        Device.runStartedServices();
        assertEquals("second", loaded.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isInCache(URI));
        assertTrue(service.isInCache("https://example.com/b.mp3"));
        // The merged file is removed, and isNotFound then reports it as missing.
        assertFalse(app.getFileStreamPath("second").exists());
        assertTrue(AudioCacheService.isNotFound(app, "second"));
    }

    @Test
    public void aDownloadForAnotherCacheIsRecordedInItsFile() throws Exception {
        List<Intent> downloaded = Device.listen(CACHE + "broadcast.DOWNLOADED");
        // Stands in for FileDownloader finishing a download tagged for the cache file other, which
        // is not the service's current map.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.lanrovo.amalmaher.one.FileDownloader.broadcast.DOWNLOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA + "FROM_URI", URI)
                        .putExtra(EXTRA + "TO_PATH", "/music/u.mp3")
                        .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other"));
        Device.runStartedServices();
        assertEquals(URI, downloaded.get(0).getStringExtra(EXTRA + "FROM_URI"));
        AudioCacheMap other = new AudioCacheMap(null);
        other.read(app, "other");
        assertTrue(other.isInCache(URI));
        // Only the name u.mp3 is kept, and the path is rebuilt from the other map's own directory,
        // so /music is dropped.
        assertEquals(other.getDirectory() + "/u.mp3", other.getPath(URI));
        // The current map does not gain the item.
        assertFalse(service.hasItem(URI));
    }

    @Test
    public void boundCallsChangeTheCurrentMap() throws Exception {
        List<Intent> changes = Device.listen(CACHE + "broadcast.STATUS_CHANGE");
        service.setStatus(URI, CacheItem.Status.QUEUED);
        // A repeated status, the progress change and the pin together produce no more than the
        // single STATUS_CHANGE asserted below.
        service.setStatus(URI, CacheItem.Status.QUEUED);
        service.setProgress(URI, 40);
        service.setPinned(URI, true);
        Device.idle();
        assertEquals(1, changes.size());
        assertEquals("QUEUED", changes.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(URI, changes.get(0).getStringExtra(EXTRA + "FILE"));
        assertEquals(40, service.getItem(URI).progress);
        // The item is pinned but was never downloaded, yet isInCache still reports true.
        assertTrue(service.isInCache(URI));
    }
}
