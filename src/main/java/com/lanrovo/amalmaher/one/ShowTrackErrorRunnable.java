package com.lanrovo.amalmaher.one;

import android.widget.Toast;

final class ShowTrackErrorRunnable implements Runnable
{

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. The dialog is removed first.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}

	ShowTrackErrorRunnable(Audio271761 activity)
	{
		super();
		audio = activity;
	}

	final Audio271761 audio;
}
