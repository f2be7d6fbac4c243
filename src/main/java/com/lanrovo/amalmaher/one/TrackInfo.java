/*
 * Carries the three header values that a TrackInfoProvider reads from a URLConnection for one
 * track, as immutable package-private fields.
 */
package com.lanrovo.amalmaher.one;

/**
 * What a lookup learnt of a track: content type (null unknown), length (-1 unknown) and last
 * modified time (0 unknown).
 */
final class TrackInfo
{

	TrackInfo(String type, long size, long modified)
	{
		super();
		contentType = type;
		length = size;
		lastModified = modified;
	}

	final String contentType;
	final long length;
	final long lastModified;
}
