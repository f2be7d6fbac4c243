/*
 * Lists the states that a playlist manager reports while it loads, expands and saves a playlist,
 * with UNKNOWN standing for none of them.
 */
package com.lanrovo.amalmaher.one;

/**
 * What Audio271761_PlaylistManager last did, persisted by name in its shared preferences.
 */
public enum PlaylistManagerStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
