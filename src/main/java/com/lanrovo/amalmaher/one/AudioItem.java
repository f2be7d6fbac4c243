/*
 * Holds one track as four final strings, set once in the constructor.
 */
package com.lanrovo.amalmaher.one;

/**
 * One track of a playlist. path is a URL, or a local file when it has no scheme.
 */
public class AudioItem {
	
	final String path;
	final String title;
	final String description;
	final String trackType;
	
	AudioItem(String path, String title, String description, String trackType) {
		this.path = path;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
}
