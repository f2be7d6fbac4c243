/*
 * Declares the single method through which a finished track lookup hands back its details.
 */
package com.lanrovo.amalmaher.one;

/**
 * Receives the details of a looked-up track on the UI thread.
 */
interface TrackDetailsCallback
{
	void onTrackDetails(TrackDetails details);
}
