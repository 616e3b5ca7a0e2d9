package com.mivorio.dev641680.app742068;

final class FileInfoCallback implements TrackInfoCallback {

	final Shoutcastradio_1589828062_7d4c902095 owner;
	final AudioItem item;

	FileInfoCallback(Shoutcastradio_1589828062_7d4c902095 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Closes dialog 3, ends the lookup and fills the details fields before showing dialog 2. A
	 * null info leaves artist, album and year as empty strings.
	 */
	@Override
	public final void onTrackInfoLoaded(PlaylistInfo info)
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackItem = null;
		owner.showDialog(2);
	}
}
