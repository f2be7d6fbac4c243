package com.lanrovo.amalmaher.one;

/**
 * Same outcome as PlaylistInfoCallback with no details: all detail text is blank and only title
 * and path are set. Here clearLastError runs before the fields are filled, not after.
 */
final class ApplyTrackRunnable implements Runnable
{

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio271761.removeDetailsDialog(audio);
		Audio271761.clearLastError(audio);
		audio.detailTitle = item.title;
		audio.detailPrimary = "";
		audio.detailSecondary = "";
		audio.detailExtra = "";
		audio.detailNote = "";
		audio.detailPath = item.path;
		Audio271761.updateDetailsText(audio);
		audio.detailsReady = true;
		audio.showDialog(2);
	}

	ApplyTrackRunnable(Audio271761 activity, AudioItem audioItem)
	{
		super();
		audio = activity;
		item = audioItem;
	}

	final Audio271761 audio;
	final AudioItem item;
}
