/*
 * Shows the current playlist's track titles in a list, and on a click looks up the clicked track's
 * path on a separate thread, with an indeterminate progress dialog up while it runs. On create it
 * registers for the manager's playlist broadcasts before it asks for a load, so the reply cannot
 * arrive unheard. LOADED and EXPANDED refill the list from the current playlist. A NOT_FOUND reply
 * makes a new empty playlist current and asks the manager to expand the bundled resource arrays
 * into it. The static helpers route a lookup's result to the UI thread and build the details
 * dialog's text from the detail fields.
 */
package com.lanrovo.amalmaher.one;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Formatter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The launcher: lists the current playlist's tracks, and a click shows a track's details in
 * dialog 2, with dialog 3 up while it is looked up. A start with no playlist file expands the
 * bundled tracks into a new playlist and saves it, so that the next start loads it.
 */
public class Audio271761 extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ListView list = new ListView(this);
		list.setId(android.R.id.list);
		// tracks and the adapter rows are filled together in the same order, so a row's position
		// is also its index in tracks.
		list.setAdapter(adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// position comes from the row, which matches tracks as long as showTracks clears
				// and refills both together.
				AudioItem item = tracks.get(position);
				showDialog(3);
				new TrackInfoProvider(item.path, new DownloadListener(Audio271761.this, item)).start();
			}
		});
		setContentView(list);
		String prefix = Audio271761_PlaylistManager.getActionPrefix();
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is registered before any load is started, so a quick LOADED or NOT_LOADED
		// reply still reaches it.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		// A playlist already in memory is shown at once. Otherwise a load is started only when
		// isLoading says none is running, so a recreated activity does not queue a second load.
		if(Audio271761_PlaylistManager.getCurrentPlaylist() != null)
		{
			showTracks();
		} else if(!Audio271761_PlaylistManager.isLoading(this))
		{
			startService(Audio271761_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
		}
	}

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	/**
	 * 3 is the progress dialog of a lookup; 2 shows the details, and is made anew after each
	 * lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 3 holds no per-lookup state, so the same instance can be reused.
		if(id == 3)
		{
			ProgressDialog progress = new ProgressDialog(this);
			progress.setIndeterminate(true);
			return progress;
		}
		// Dialog 2 is built only once detailsReady is set. For any other id, or for 2 before that,
		// this returns null.
		if(id == 2 && detailsReady)
		{
			return new AlertDialog.Builder(this).setTitle(detailTitle).setMessage(detailsText).create();
		}
		return null;
	}

	final void showTracks()
	{
		// Both lists are cleared first, so a second call replaces the rows instead of appending to
		// them, and an absent playlist leaves the list empty.
		tracks.clear();
		adapter.clear();
		Playlist playlist = Audio271761_PlaylistManager.getCurrentPlaylist();
		if(playlist != null)
		{
			tracks.addAll(playlist.tracks);
			for(AudioItem item : tracks)
			{
				adapter.add(item.title);
			}
		}
	}

	/**
	 * Makes a new empty playlist current and expands the bundled tracks into it, saved after.
	 */
	final void expandBundledTracks()
	{
		// The empty playlist named after the app becomes current before the EXPAND request goes
		// out. That request names the four resource arrays and the same PLAYLIST_FILE, and asks
		// for a save once expanding is done.
		Audio271761_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(PLAYLIST_FILE, getString(R.string.app_name)).build());
		Intent intent = new Intent(Audio271761_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio271761_PlaylistManager.class);
		intent.putExtra("com.example.musicapp.PlaylistManager.extra.FILES_RES_ID", R.array.track_files);
		intent.putExtra("com.example.musicapp.PlaylistManager.extra.TITLES_RES_ID", R.array.track_titles);
		intent.putExtra("com.example.musicapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.track_descriptions);
		intent.putExtra("com.example.musicapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.track_types);
		intent.putExtra("com.example.musicapp.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.example.musicapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	/**
	 * The lookup's result, on the provider's thread: null for a failure, a TrackInfo with nothing
	 * known for title and path only, else its details.
	 */
	static void showTrackInfo(final Audio271761 audio, final AudioItem item, TrackInfo track)
	{
		// Every case hands its work to runOnUiThread, because this runs on the provider's thread
		// and the dialogs and fields belong to the UI.
		if(track == null)
		{
			audio.runOnUiThread(new ShowTrackErrorRunnable(audio));
			return;
		}
		// Null type, negative length and zero time together mean nothing was learned, which is the
		// title-and-path-only case.
		if(track.contentType == null && track.length < 0 && track.lastModified == 0)
		{
			audio.runOnUiThread(new ApplyTrackRunnable(audio, item));
			return;
		}
		// Each unknown field becomes "", which updateDetailsText then leaves out. For example, a
		// length of -1 with a known type gives only the type line.
		final TrackDetails details = new TrackDetails(
				(track.contentType != null) ? track.contentType : "",
				(track.length >= 0) ? Formatter.formatFileSize(audio, track.length) : "",
				(track.lastModified != 0) ? DateFormat.getDateTimeInstance().format(new Date(track.lastModified)) : "");
		audio.runOnUiThread(new Runnable()
		{

			@Override
			public final void run()
			{
				new PlaylistInfoCallback(audio, item).onTrackDetails(details);
			}
		});
	}

	/**
	 * Drops the details dialog of an earlier lookup, so that dialog 2 is made from the new fields.
	 */
	static void removeDetailsDialog(Audio271761 audio)
	{
		audio.removeDialog(2);
	}

	/**
	 * Sets the details text from the fields, the non-empty ones one a line.
	 */
	static void updateDetailsText(Audio271761 audio)
	{
		StringBuilder text = new StringBuilder();
		// Lines keep this order and skip null or empty fields. For example, primary "a", secondary
		// "", and path "p" give "a\np".
		for(String line : new String[] {audio.detailPrimary, audio.detailSecondary, audio.detailExtra, audio.detailNote, audio.detailPath})
		{
			if(line != null && line.length() > 0)
			{
				// The newline goes in only before the second and later lines, so the text never
				// starts or ends with one.
				text.append(text.length() > 0 ? "\n" : "").append(line);
			}
		}
		audio.detailsText = text.toString();
	}

	/**
	 * This lookup got through.
	 */
	static void clearLastError(Audio271761 audio)
	{
		audio.lastErrorMessage = null;
	}

	/**
	 * LOADED and EXPANDED show the current playlist. A playlist file that is not there gets the
	 * bundled tracks.
	 */
	final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
	{

		@Override
		public final void onReceive(Context context, Intent intent)
		{
			// Any action that does not end in PLAYLIST_NOT_LOADED is LOADED or EXPANDED. A
			// NOT_LOADED with any status other than NOT_FOUND leaves the list as it was.
			if(!intent.getAction().endsWith("PLAYLIST_NOT_LOADED"))
			{
				showTracks();
			} else if(PlaylistManagerStatus.NOT_FOUND.name().equals(intent.getStringExtra("com.example.musicapp.PlaylistManager.extra.STATUS")))
			{
				expandBundledTracks();
			}
		}
	};

	/**
	 * The same name is used both to load and to save the playlist, so an expanded and saved
	 * playlist is what the next start loads.
	 */
	static final String PLAYLIST_FILE = "playlist";
	String detailTitle;
	String detailPrimary;
	String detailSecondary;
	String detailExtra;
	String detailNote;
	String detailPath;
	/**
	 * Gates the building of dialog 2 in onCreateDialog.
	 */
	boolean detailsReady;
	String lastErrorMessage;
	/**
	 * Starts as "", so a dialog built before any update shows an empty message.
	 */
	String detailsText = "";
	ArrayAdapter<String> adapter;
	/**
	 * Holds the tracks behind the rows, in row order.
	 */
	final List<AudioItem> tracks = new ArrayList<AudioItem>();
}
