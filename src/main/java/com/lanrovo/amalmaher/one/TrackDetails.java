/*
 * Holds three display strings for one track, fixed by the constructor and read directly through
 * its package-private final fields.
 */
package com.lanrovo.amalmaher.one;

/**
 * The lines shown for a track: its type, its size and its date; "" where unknown.
 */
final class TrackDetails
{

	TrackDetails(String primary, String secondary, String extra)
	{
		super();
		primaryText = primary;
		secondaryText = secondary;
		extraText = extra;
	}

	final String primaryText;
	final String secondaryText;
	final String extraText;
}
