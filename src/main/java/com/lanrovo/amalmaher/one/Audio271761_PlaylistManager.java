/*
 * Runs playlist load, expand and save requests on a background worker, one intent at a time, and
 * reports each outcome through in-process local broadcasts. Each step records a status both in a
 * volatile field and in shared preferences, so other components can poll it through the static
 * helpers without holding an instance. A loaded or expanded playlist is kept in a static field,
 * and EXPAND and SAVE act on whatever that field holds, so a successful LOAD has to come first.
 * CANCEL is handled in onStartCommand on the main thread, which flags the storage or builder in
 * use and stops the service.
 */
package com.lanrovo.amalmaher.one;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio271761_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared, so it stays set for the life of this service
	 * instance; only LOAD and EXPAND check it.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields so a cancel arriving on the main thread can reach the storage or builder the
	 * worker is using.
	 */
	private volatile Playlist.Storage playlistStorage;
	private volatile Playlist.Builder playlistExpander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist survives this service being destroyed between requests.
	 */
	private static Playlist currentPlaylist;
	
	public Audio271761_PlaylistManager() {
		super("Audio271761_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a stored playlist of any
	 * age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intentLoad = new Intent(
				"com.example.musicapp.Audio271761.PlaylistManager.action.LOAD",
				null, context, Audio271761_PlaylistManager.class);
		intentLoad.putExtra("com.example.musicapp.PlaylistManager.extra.FILENAME", filename);
		intentLoad.putExtra("com.example.musicapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intentLoad;
	}
	
	/**
	 * Returns null unless the storage finished uncancelled and not FAILED and, when maxAge > 0,
	 * its timestamp is no older than maxAge.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		playlistStorage = new Playlist.Storage();
		Playlist playlist = null;
		try {
			// Time is taken before the read, so the age is measured from when the request began.
			long now = System.currentTimeMillis();
			playlistStorage.load(this, filename);
			if ((! playlistStorage.isCancelled())
					&& (playlistStorage.state != Playlist.Storage.State.FAILED)) {
				long age = now - playlistStorage.timestamp;
				// Example: maxAge of one day (86,400,000 ms) and a timestamp two days old gives an
				// age of 172,800,000, so STALE and null; a timestamp in the future gives a
				// negative age, also STALE.
				if (maxAge > 0 && (age < 0L || age > maxAge)) {
					setStatus(PlaylistManagerStatus.STALE);
				} else {
					playlist = new Playlist(playlistStorage, this);
					setStatus(PlaylistManagerStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException e) {
				setStatus(PlaylistManagerStatus.NOT_FOUND);
		} catch (IOException e) {
	  		e.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted value, not a live field, so it needs no instance; the stored string must
	 * be an enum constant name, as setStatus writes it, or valueOf throws.
	 */
	static PlaylistManagerStatus getStatus(ContextWrapper context) {
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.example.musicapp.Audio271761.PlaylistManager", MODE_PRIVATE);
		if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS")))
			status = PlaylistManagerStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.example.musicapp.Audio271761.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistManagerStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts here as loading, and in isSavingOrExpanding as well.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistManagerStatus status = getStatus(context);
		return (status == PlaylistManagerStatus.LOADING) || (status == PlaylistManagerStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistManagerStatus status = getStatus(context);
		return (status == PlaylistManagerStatus.SAVING) || (status == PlaylistManagerStatus.EXPANDING);
	}
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// The storage is not cancelled while saving, so a save in progress keeps its state.
		if ((status != PlaylistManagerStatus.SAVING) && (playlistStorage != null)
				&& ((playlistStorage.state == Playlist.Storage.State.PENDING) || (playlistStorage.state == Playlist.Storage.State.RUNNING))) {
				playlistStorage.state = Playlist.Storage.State.CANCELLED;
		}
		if ((playlistExpander != null) && ((playlistExpander.state == Playlist.Builder.State.PENDING) || (playlistExpander.state == Playlist.Builder.State.RUNNING))) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if ("com.example.musicapp.Audio271761.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistManagerStatus.LOADING);
			// A missing or empty filename fails at once with ERROR_LOADING.
			final String filename = intent.getStringExtra("com.example.musicapp.PlaylistManager.extra.FILENAME");
			// Without the extra the age limit is one day; createLoadIntent always sends 0.
			final long maxAgeMillis = intent.getLongExtra("com.example.musicapp.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Checked after the load, so a cancel that arrived during it is reported as
			// CANCELLED_LOADING even if a playlist was read.
			if (cancelled || ((playlistStorage != null) && (playlistStorage.isCancelled()))
					|| ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
				setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.example.musicapp.Audio271761.PlaylistManager.broadcast.PLAYLIST_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before broadcasting so receivers calling getCurrentPlaylist see the new
				// playlist.
				currentPlaylist = playlist;
				broadcastIntent.putExtra("com.example.musicapp.PlaylistManager.extra.FILENAME", filename);
				broadcastIntent.putExtra("com.example.musicapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.example.musicapp.Audio271761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Here the status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the
				// storage ended FAILED.
				broadcastIntent.putExtra("com.example.musicapp.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.example.musicapp.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
		} else if ("com.example.musicapp.Audio271761.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistManagerStatus.EXPANDING);
			boolean error = true;
			Playlist playlist = null;
			// Expansion works on the playlist from the last successful load or expansion; with
			// none it ends in ERROR_EXPANDING.
			final Playlist original = currentPlaylist;
			final String originalKey = (original != null) ? original.id : null;
			// The four ids default to 0 and must name string-array resources, since getStringArray
			// throws Resources.NotFoundException otherwise.
			final int filesResourceId = intent.getIntExtra("com.example.musicapp.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResourceId = intent.getIntExtra("com.example.musicapp.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResourceId = intent.getIntExtra("com.example.musicapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResourceId = intent.getIntExtra("com.example.musicapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.example.musicapp.PlaylistManager.extra.FILENAME");
			// False for an empty filename; a missing one still lets it through, and savePlaylist
			// then reports ERROR_SAVING.
			final boolean saveAfter = (( ! "".equals(filename))
					&& intent.getBooleanExtra("com.example.musicapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
			if (original != null)
				error = false;
			if (error) {
				setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			if (cancelled) {
				setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
				broadcastError(null, original.id);
				return;
			} else {
				Resources resources = getResources();
				if (resources != null) {
					// The new playlist keeps the original id and name and takes over its options,
					// extras, flags and metadata.
					playlistExpander = new Playlist.Builder(original.id, original.name);
					String[] files = resources.getStringArray(filesResourceId);
					String[] titles = resources.getStringArray(titlesResourceId);
					String[] descriptions = resources.getStringArray(descriptionsResourceId);
					String[] trackTypes = resources.getStringArray(trackTypesResourceId);
					playlistExpander.options = original.options;
					playlistExpander.extras = original.extras;
					playlistExpander.flags = original.flags;
					playlistExpander.metadata = original.metadata;
					playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
				}
			}
			// A cancel during addTracks or build is reported as CANCELLED_EXPANDING even if a
			// playlist was built.
			if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
				setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalKey);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistManagerStatus.EXPANDED);
				// AudioService is given the original playlist, before currentPlaylist is replaced.
				AudioService.onPlaylistExpanded(original);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.example.musicapp.Audio271761.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				broadcastIntent.putExtra("com.example.musicapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
				// Saving follows the EXPANDED broadcast, so the status then moves on to SAVING and
				// SAVED or ERROR_SAVING.
				if (saveAfter)
					savePlaylist(playlist, filename);
				return;
			} else {
				setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
				broadcastError(null, originalKey);
				return;
			}
		} else if ("com.example.musicapp.Audio271761.PlaylistManager.action.SAVE".equals(action)) {
			// Saves whatever currentPlaylist holds; if it is null, savePlaylist ends in
			// ERROR_SAVING.
			setStatus(PlaylistManagerStatus.SAVING);
			savePlaylist(
					currentPlaylist,
					intent.getStringExtra("com.example.musicapp.PlaylistManager.extra.FILENAME"));
		} else if ("com.example.musicapp.Audio271761.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, while onHandleIntent waits behind
		// earlier intents, so a CANCEL can reach work in progress.
		if ((intent != null)
				&& ("com.example.musicapp.Audio271761.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
				cancelled = true;
				if (playlistStorage != null)
					playlistStorage.state = Playlist.Storage.State.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
		}
		// super still queues the CANCEL intent; onHandleIntent then does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Writes to a private app file, replacing any existing one, then broadcasts PLAYLIST_SAVED or
	 * an error.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistManagerStatus.SAVING);
		playlistStorage = new Playlist.Storage(playlist);
		try {
			playlistStorage.state = Playlist.Storage.State.RUNNING;
			DataOutputStream dataOutputStream = null;
				try {
					dataOutputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
					playlistStorage.write(dataOutputStream);
					playlistStorage.state = Playlist.Storage.State.FINISHED;
				} catch (IOException e) {
					// FAILED is recorded and the exception rethrown so the outer catch sends the
					// error broadcast.
					playlistStorage.state = Playlist.Storage.State.FAILED;
					throw e;
				} finally {
					// Close sits in a finally so the stream closes even if flush throws; an
					// IOException here also ends in ERROR_SAVING, even after the state reached
					// FINISHED.
					if (dataOutputStream != null) {
						try {
							dataOutputStream.flush();
						} finally {
							dataOutputStream.close();
						}
					}
				}
			setStatus(PlaylistManagerStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.example.musicapp.Audio271761.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.example.musicapp.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so a getStatus call right after sees the new value.
	 */
	private void setStatus(PlaylistManagerStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences("com.example.musicapp.Audio271761.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the field, so callers set the status first; filename and id
	 * extras are added only when non-null.
	 */
	private void broadcastError(String filename, String key) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.musicapp.Audio271761.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.musicapp.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.example.musicapp.PlaylistManager.extra.FILENAME", filename);
		if (key != null)
			broadcastIntent.putExtra("com.example.musicapp.PlaylistManager.extra.PLAYLIST_ID", key);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
