/*
 * Holds a playlist's id, name, extra fields and tracks. Storage.load reads a private file into a
 * new Playlist, and the Playlist(Storage, Context) constructor copies that result out. Builder
 * fills a new Playlist from string arrays. Both helpers keep a volatile state that can turn to
 * CANCELLED from another thread, and both give no playlist once cancelled.
 */
package com.lanrovo.amalmaher.one;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks. Storage reads and writes it as an app-private file, and Builder makes
 * one from the app's string arrays.
 */
public class Playlist {
	
	final String id;
	final String name;
	String options;
	String extras;
	int flags;
	String metadata;
	final List<AudioItem> tracks = new ArrayList<AudioItem>();
	
	private Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}
	
	/**
	 * Makes a playlist from what storage loaded.
	 */
	Playlist(Storage storage, Context context) {
		// storage.playlist must already be set. load sets it only after every track has been read.
		this(storage.playlist.id, storage.playlist.name);
		options = storage.playlist.options;
		extras = storage.playlist.extras;
		flags = storage.playlist.flags;
		metadata = storage.playlist.metadata;
		tracks.addAll(storage.playlist.tracks);
	}
	
	/**
	 * The file holds a header (magic, version, the time it was written), the fields and then the
	 * tracks. A null string is written as "".
	 */
	static class Storage {
		
		enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }
		
		private static final int MAGIC = 0x504C5354;
		private static final int VERSION = 1;
		
		volatile State state = State.PENDING;
		long timestamp;
		private Playlist playlist;
		
		Storage() {
		}
		
		Storage(Playlist playlist) {
			this.playlist = playlist;
		}
		
		boolean isCancelled() {
			return state == State.CANCELLED;
		}
		
		/**
		 * Throws FileNotFoundException for a missing file and IOException for a failed read. A
		 * file that is no playlist file sets FAILED.
		 */
		void load(Context context, String filename) throws IOException {
			// Only PENDING moves to RUNNING. A CANCELLED state set before the load stays
			// CANCELLED.
			if (state == State.PENDING)
				state = State.RUNNING;
			DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
			try {
				// A wrong magic or version returns with state FAILED and no exception, so callers
				// must check state as well as catch.
				if ((in.readInt() != MAGIC) || (in.readInt() != VERSION)) {
					state = State.FAILED;
					return;
				}
				timestamp = in.readLong();
				Playlist loaded = new Playlist(in.readUTF(), in.readUTF());
				loaded.options = in.readUTF();
				loaded.extras = in.readUTF();
				loaded.flags = in.readInt();
				loaded.metadata = in.readUTF();
				// A cancel between tracks returns before playlist is assigned, so a partly read
				// list is never kept.
				for (int count = in.readInt(); count > 0; count--) {
					if (isCancelled())
						return;
					loaded.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
				playlist = loaded;
				if (! isCancelled())
					state = State.FINISHED;
			} catch (EOFException e) {
				state = State.FAILED;
			} finally {
				in.close();
			}
		}
		
		void write(DataOutputStream out) throws IOException {
			// Each write stamps a new time. The stream is not closed here; the caller owns it.
			timestamp = System.currentTimeMillis();
			out.writeInt(MAGIC);
			out.writeInt(VERSION);
			out.writeLong(timestamp);
			writeString(out, playlist.id);
			writeString(out, playlist.name);
			writeString(out, playlist.options);
			writeString(out, playlist.extras);
			out.writeInt(playlist.flags);
			writeString(out, playlist.metadata);
			out.writeInt(playlist.tracks.size());
			for (AudioItem item : playlist.tracks) {
				writeString(out, item.path);
				writeString(out, item.title);
				writeString(out, item.description);
				writeString(out, item.trackType);
			}
		}
		
		private static void writeString(DataOutputStream out, String value) throws IOException {
			// A null field is written as "", so a later load gives "" where null was written.
			out.writeUTF((value != null) ? value : "");
		}
	}
	
	/**
	 * Adds tracks to a new playlist. cancel may be called from another thread while addTracks
	 * runs.
	 */
	static class Builder {
		
		enum State { PENDING, RUNNING, FINISHED, CANCELLED }
		
		volatile State state = State.PENDING;
		String options;
		String extras;
		int flags;
		String metadata;
		private final Playlist playlist;
		
		Builder(String id, String name) {
			playlist = new Playlist(id, name);
		}
		
		void cancel() {
			state = State.CANCELLED;
		}
		
		boolean isCancelled() {
			return state == State.CANCELLED;
		}
		
		/**
		 * One track a file. A shorter titles, descriptions or track types array gives "".
		 */
		Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// Only PENDING moves to RUNNING, so a builder cancelled before the call stays
			// CANCELLED and adds nothing.
			if (state == State.PENDING)
				state = State.RUNNING;
			// A cancel stops the loop between tracks, and build then returns null, so a partial
			// list is never handed out.
			for (int i = 0; (i < files.length) && (! isCancelled()); i++) {
				playlist.tracks.add(new AudioItem(files[i], valueAt(titles, i), valueAt(descriptions, i), valueAt(trackTypes, i)));
			}
			return this;
		}
		
		/**
		 * Returns null once cancelled.
		 */
		Playlist build() {
			if (isCancelled())
				return null;
			// The builder's fields are copied over at build time. Values set after addTracks still
			// count.
			playlist.options = options;
			playlist.extras = extras;
			playlist.flags = flags;
			playlist.metadata = metadata;
			state = State.FINISHED;
			return playlist;
		}
		
		private static String valueAt(String[] values, int index) {
			// For example, with 3 files and 2 titles, the third track's title is "". A null array
			// gives "" for every track.
			return ((values != null) && (index < values.length)) ? values[index] : "";
		}
	}
}
