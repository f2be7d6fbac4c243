package com.lanrovo.amalmaher.one;

/**
 * Same outcome as PlaylistInfoCallback with no details: all detail text is blank and only title
 * and path are set. Here access$5500 runs before the fields are filled, not after.
 */
final class ApplyTrackRunnable implements Runnable
{

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio271761.access$5300(audio);
		Audio271761.access$5500(audio);
		audio.detailTitle = item.title;
		audio.detailPrimary = "";
		audio.detailSecondary = "";
		audio.detailExtra = "";
		audio.detailNote = "";
		audio.detailPath = item.path;
		Audio271761.access$5100(audio);
		audio.detailsReady = true;
		audio.showDialog(2);
	}

	ApplyTrackRunnable(Audio271761 playlist271761, AudioItem audioitem)
	{
		super();
		audio = playlist271761;
		item = audioitem;
	}

	final Audio271761 audio;
	final AudioItem item;
}
