package com.mivorio.dev641680.app742068;

final class TrackInfoErrorRunnable implements Runnable {

	final Shoutcastradio_1589828062_7d4c902095 owner;
	final AudioItem item;

	TrackInfoErrorRunnable(Shoutcastradio_1589828062_7d4c902095 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Does the same steps as the track-info callback but with no track metadata, so artist, album,
	 * year and extra are all cleared.
	 */
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
