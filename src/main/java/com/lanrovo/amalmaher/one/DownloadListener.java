/*
 * Passes track info on to Audio271761.showTrackInfo and keeps an error message only for certain
 * status codes.
 */
package com.lanrovo.amalmaher.one;

final class DownloadListener implements TrackInfoProvider.ResultListener
{

	@Override
	public final void onTrackInfo(TrackInfo track)
	{
		Audio271761.showTrackInfo(audio, item, track);
	}

	@Override
	public final void onError(String errorMessage, int status)
	{
		// Only statuses -3 and -1 record the message; any other status is ignored.
		if(status != -3 &&
		   status != -1)
		{
			return;
		}
		audio.lastErrorMessage = errorMessage;
	}

	DownloadListener(Audio271761 activity, AudioItem audioItem)
	{
		super();
		audio = activity;
		item = audioItem;
	}

	final Audio271761 audio;
	final AudioItem item;
}
