/*
 * Fills the detail fields for one item, blank when no details arrive, then swaps dialog 3 for
 * dialog 2.
 */
package com.lanrovo.amalmaher.one;

final class PlaylistInfoCallback implements TrackDetailsCallback
{

	@Override
	public final void onTrackDetails(TrackDetails details)
	{
		audio.removeDialog(3);
		Audio271761.removeDetailsDialog(audio);
		audio.detailTitle = item.title;
		// Null details leave the three detail texts empty instead of failing.
		if(details != null)
		{
			audio.detailPrimary = details.primaryText;
			audio.detailSecondary = details.secondaryText;
			audio.detailExtra = details.extraText;
		} else
		{
			audio.detailPrimary = "";
			audio.detailSecondary = "";
			audio.detailExtra = "";
		}
		audio.detailNote = "";
		audio.detailPath = item.path;
		Audio271761.updateDetailsText(audio);
		audio.detailsReady = true;
		// The last error is cleared only after the details are marked ready.
		Audio271761.clearLastError(audio);
		audio.showDialog(2);
	}

	PlaylistInfoCallback(Audio271761 activity, AudioItem audioItem)
	{
		super();
		audio = activity;
		item = audioItem;
	}

	final Audio271761 audio;
	final AudioItem item;
}
