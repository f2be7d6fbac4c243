/*
 * Runs Audio271761_PlaylistManager's load, expand, save and cancel actions under Robolectric and
 * checks the status, current playlist and broadcasts each one leaves behind. Each test builds
 * intents named PREFIX + "action." + name with extras keyed under EXTRA, passes them to a freshly
 * created intent service through handle, then idles the device so broadcasts collected by
 * Device.listen are in their lists before the asserts. Playlist files are written directly with
 * Playlist.Storage, so loads start from known contents. The current playlist and
 * AudioService.playlist are static state that tests set and read across calls.
 */
package com.lanrovo.amalmaher.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Taken from the manager itself, so the action and broadcast names built here match the ones
     * the service uses.
     */
    private static final String PREFIX = Audio271761_PlaylistManager.getActionPrefix();
    /**
     * A literal, unlike PREFIX, so every extra key read or written here must spell the service's
     * keys exactly.
     */
    private static final String EXTRA = "com.example.musicapp.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Device.start();
    }

    /**
     * Makes an explicit intent for the manager; filename may be null, as in the cancel test, where
     * no FILENAME value is needed.
     */
    private Intent action(String name, String filename) {
        return new Intent(PREFIX + "action." + name, null, app, Audio271761_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Each call creates a new service instance, so nothing held by an instance carries from one
     * intent to the next; the cancel test reuses one instance instead.
     */
    private static void handle(Intent intent) {
        Robolectric.buildIntentService(Audio271761_PlaylistManager.class, intent).create().handleIntent();
        Device.idle();
    }

    /**
     * Two paths but only one title, with null descriptions and types, so a load can show how the
     * missing second title comes back; options "o" and flags 5 are checked after a round trip.
     */
    private static Playlist twoTracks() {
        Playlist.Builder builder = new Playlist.Builder("p1", "Mine");
        builder.options = "o";
        builder.flags = 5;
        return builder.addTracks(new String[] {"/a.mp3", "/b.mp3"}, new String[] {"A"}, null, null).build();
    }

    /**
     * Closing the DataOutputStream flushes the BufferedOutputStream; without the close, bytes
     * still in the buffer would never reach the file.
     */
    private void writeFile(Playlist playlist, String filename) throws Exception {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(app.openFileOutput(filename, Context.MODE_PRIVATE)));
        new Playlist.Storage(playlist).write(out);
        out.close();
    }

    /**
     * Adds the four array resource ids that expanding draws the bundled tracks from; the expand
     * test compares the result against these same arrays.
     */
    private static Intent expandIntent(Intent intent) {
        return intent.putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
    }

    @Test
    public void loadMakesTheSavedPlaylistCurrent() throws Exception {
        writeFile(twoTracks(), "list");
        List<Intent> loaded = Device.listen(PREFIX + "broadcast.PLAYLIST_LOADED");
        handle(Audio271761_PlaylistManager.createLoadIntent(app, "list"));
        assertEquals(PlaylistManagerStatus.FRESH, Audio271761_PlaylistManager.getStatus(app));
        assertEquals("list", loaded.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("p1", loaded.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = Audio271761_PlaylistManager.getCurrentPlaylist();
        assertEquals("Mine", current.name);
        assertEquals(5, current.flags);
        assertEquals("/b.mp3", current.tracks.get(1).path);
        assertEquals("A", current.tracks.get(0).title);
        // The second track had no title in the builder and loads with an empty string, not null.
        assertEquals("", current.tracks.get(1).title);
        // The loaded playlist is the same object handed to AudioService, not a copy.
        assertSame(current, AudioService.playlist);
    }

    @Test
    public void loadFailures() throws Exception {
        List<Intent> notLoaded = Device.listen(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        List<Intent> errors = Device.listen(PREFIX + "broadcast.ERROR");
        writeFile(twoTracks(), "old");
        // Sleeping 20 ms makes the file at least 20 ms old, beyond the 10 ms maximum age passed
        // next, so the load reports STALE.
        Thread.sleep(20);
        handle(action("LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", notLoaded.get(0).getStringExtra(EXTRA + "STATUS"));

        handle(Audio271761_PlaylistManager.createLoadIntent(app, "missing"));
        assertEquals("NOT_FOUND", notLoaded.get(1).getStringExtra(EXTRA + "STATUS"));

        // No playlist file: the load stops without a status of its own.
        FileOutputStream out = app.openFileOutput("other", Context.MODE_PRIVATE);
        out.write("not a playlist".getBytes());
        out.close();
        handle(Audio271761_PlaylistManager.createLoadIntent(app, "other"));
        // Three broadcasts: STALE, NOT_FOUND and one more for the unreadable file, while the
        // manager still reports loading.
        assertEquals(3, notLoaded.size());
        assertTrue(Audio271761_PlaylistManager.isLoading(app));

        handle(Audio271761_PlaylistManager.createLoadIntent(app, ""));
        assertEquals(PlaylistManagerStatus.ERROR_LOADING, Audio271761_PlaylistManager.getStatus(app));
        assertEquals("ERROR_LOADING", errors.get(0).getStringExtra(EXTRA + "STATUS"));
        // No load in this test succeeded, so no current playlist was ever set.
        assertNull(Audio271761_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandAddsTheBundledTracksAndSaves() throws Exception {
        Playlist original = new Playlist.Builder("p2", "New").build();
        Audio271761_PlaylistManager.setCurrentPlaylist(original);
        AudioService.playlist = original;
        List<Intent> expanded = Device.listen(PREFIX + "broadcast.PLAYLIST_EXPANDED");
        handle(expandIntent(action("EXPAND", "saved")).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals("p2", expanded.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistManagerStatus.SAVED, Audio271761_PlaylistManager.getStatus(app));
        assertNull(AudioService.playlist);

        Resources resources = app.getResources();
        // Clearing the current playlist means the one read below can only have come from the file
        // "saved".
        Audio271761_PlaylistManager.setCurrentPlaylist(null);
        handle(Audio271761_PlaylistManager.createLoadIntent(app, "saved"));
        Playlist loaded = Audio271761_PlaylistManager.getCurrentPlaylist();
        assertEquals("New", loaded.name);
        assertEquals(resources.getStringArray(R.array.track_files).length, loaded.tracks.size());
        assertEquals(resources.getStringArray(R.array.track_titles)[1], loaded.tracks.get(1).title);
        assertEquals(resources.getStringArray(R.array.track_descriptions)[1], loaded.tracks.get(1).description);
    }

    @Test
    public void saveWritesACurrentPlaylistThatLoadsBack() throws Exception {
        Audio271761_PlaylistManager.setCurrentPlaylist(twoTracks());
        List<Intent> saved = Device.listen(PREFIX + "broadcast.PLAYLIST_SAVED");
        handle(action("SAVE", "mine"));
        assertEquals("mine", saved.get(0).getStringExtra(EXTRA + "FILENAME"));
        // Reads the file back without the service, through Storage.load and the Playlist
        // constructor.
        Playlist.Storage storage = new Playlist.Storage();
        storage.load(app, "mine");
        Playlist loaded = new Playlist(storage, app);
        assertEquals("p1", loaded.id);
        assertEquals("o", loaded.options);
        assertEquals("/a.mp3", loaded.tracks.get(0).path);
    }

    @Test
    public void expandAndSaveFailures() throws Exception {
        // No current playlist has been set in this test, so both the expand and the save end in
        // their error statuses.
        handle(expandIntent(action("EXPAND", "x")));
        assertEquals(PlaylistManagerStatus.ERROR_EXPANDING, Audio271761_PlaylistManager.getStatus(app));
        handle(action("SAVE", "x"));
        assertEquals(PlaylistManagerStatus.ERROR_SAVING, Audio271761_PlaylistManager.getStatus(app));

        Audio271761_PlaylistManager.setCurrentPlaylist(twoTracks());
        // A playlist is present now, yet an empty filename still makes the save fail.
        handle(action("SAVE", ""));
        assertEquals(PlaylistManagerStatus.ERROR_SAVING, Audio271761_PlaylistManager.getStatus(app));
        // Without the resource ids the expansion stops midway, and the status stays EXPANDING.
        try {
            handle(action("EXPAND", "x"));
        } catch (RuntimeException expected) {
        }
        assertTrue(Audio271761_PlaylistManager.isExpanding(app));
        // isSavingOrExpanding is also true while only expanding.
        assertTrue(Audio271761_PlaylistManager.isSavingOrExpanding(app));
    }

    @Test
    public void cancelEndsTheLaterWorkOfThatService() throws Exception {
        writeFile(twoTracks(), "list");
        List<Intent> errors = Device.listen(PREFIX + "broadcast.ERROR");
        Audio271761_PlaylistManager service = Robolectric.buildIntentService(Audio271761_PlaylistManager.class, null).create().get();
        // The cancel goes to this instance's onStartCommand, and onHandleIntent is called directly
        // on the same instance so that it sees the cancel.
        service.onStartCommand(action("CANCEL", null), 0, 1);
        service.onHandleIntent(Audio271761_PlaylistManager.createLoadIntent(app, "list"));
        assertEquals(PlaylistManagerStatus.CANCELLED_LOADING, Audio271761_PlaylistManager.getStatus(app));
        assertNull(Audio271761_PlaylistManager.getCurrentPlaylist());

        Audio271761_PlaylistManager.setCurrentPlaylist(twoTracks());
        service.onHandleIntent(expandIntent(action("EXPAND", null)));
        assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING, Audio271761_PlaylistManager.getStatus(app));
        // onHandleIntent was called directly, not through handle, so the device is idled here
        // before the broadcasts are read.
        Device.idle();
        // Index 1 is the cancelled expand's ERROR broadcast, carrying its status and the id p1 of
        // the playlist set just before.
        assertEquals("CANCELLED_EXPANDING", errors.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals("p1", errors.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
    }
}
