package com.lanrovo.amalmaher.one;

/**
 * Fills the detail fields from the returned details, then marks them ready and shows dialog 2.
 */
final class PlaylistInfoCallback implements TrackDetailsCallback
{

	@Override
	public final void onTrackDetails(TrackDetails playlist_info)
	{
		audio.removeDialog(3);
		Audio271761.access$5300(audio);
		audio.detailTitle = item.title;
		// A null result blanks the three text fields to empty strings rather than null. Title and
		// path always come from the item.
		if(playlist_info != null)
		{
			audio.detailPrimary = playlist_info.primaryText;
			audio.detailSecondary = playlist_info.secondaryText;
			audio.detailExtra = playlist_info.extraText;
		} else
		{
			audio.detailPrimary = "";
			audio.detailSecondary = "";
			audio.detailExtra = "";
		}
		audio.detailNote = "";
		audio.detailPath = item.path;
		Audio271761.access$5100(audio);
		audio.detailsReady = true;
		Audio271761.access$5500(audio);
		audio.showDialog(2);
	}

	PlaylistInfoCallback(Audio271761 playlist271761, AudioItem audioitem)
	{
		super();
		audio = playlist271761;
		item = audioitem;
	}

	final Audio271761 audio;
	final AudioItem item;
}
