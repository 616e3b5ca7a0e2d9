package com.mivorio.dev641680.app742068;

final class Shoutcastradio_1589828062_7d4c902095$17 implements Runnable {

	final Shoutcastradio_1589828062_7d4c902095 owner;
	final AudioItem item;

	Shoutcastradio_1589828062_7d4c902095$17(Shoutcastradio_1589828062_7d4c902095 a, AudioItem audioitem)
	{
		owner = a;
		item = audioitem;
	}

	/**
	 * Does the same steps as the track-info callback but with no track metadata, so title, artist,
	 * album and extra are all cleared.
	 */
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.playItem();
		owner.hidePlaylistPanel();
		owner.detailsItemTitle = item.title;
		owner.detailsTitle = "";
		owner.detailsArtist = "";
		owner.detailsAlbum = "";
		owner.detailsExtra = "";
		owner.detailsDescription = item.description;
		owner.showPlayingItemDetails();
		owner.detailsRequested = true;
		owner.showDialog(2);
	}
}
