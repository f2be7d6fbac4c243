/*
 * Holds in a volatile static field the playlist that playback should use. The field is written
 * from the manager's worker thread and may be read from any thread.
 */
package com.lanrovo.amalmaher.one;

/**
 * Keeps the playlist that playback is to use. Audio271761_PlaylistManager calls the two hooks
 * from its worker thread. There is no player.
 */
public final class AudioService {
	
	static volatile Playlist playlist;
	
	private AudioService() {
	}
	
	/**
	 * A loaded playlist becomes the one to play.
	 */
	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}
	
	/**
	 * The manager replaces an expanded playlist, so the one kept here is let go.
	 */
	static void onPlaylistExpanded(Playlist original) {
		// The identity check means a newer playlist set since then is kept.
		if (playlist == original)
			playlist = null;
	}
}
