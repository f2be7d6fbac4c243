/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.lanrovo.amalmaher.one;

import android.widget.Toast;

final class ShowTrackErrorRunnable implements Runnable
{

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// The dialog is removed first.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	ShowTrackErrorRunnable(Audio271761 activity)
	{
		super();
		audio = activity;
	}

	final Audio271761 audio;
}
