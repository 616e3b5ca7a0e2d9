package com.mivorio.dev641680.app742068;

final class Shoutcastradio_1589828062_7d4c902095$16 implements com.mivorio.dev641680.app742068.TrackInfoCallback {

	final Shoutcastradio_1589828062_7d4c902095 owner;
	final AudioItem item;

	Shoutcastradio_1589828062_7d4c902095$16(Shoutcastradio_1589828062_7d4c902095 a, AudioItem audioitem)
	{
		owner = a;
		item = audioitem;
	}

	/**
	 * Closes dialog 3, starts playback and fills the details fields before showing dialog 2. A
	 * null playlistinfo leaves title, artist and album as empty strings.
	 */
	@Override
	public final void onTrackInfo(PlaylistInfo playlistinfo)
	{
		owner.removeDialog(3);
		owner.playItem();
		owner.detailsItemTitle = item.title;
		if (playlistinfo != null)
		{
			owner.detailsTitle = playlistinfo.title;
			owner.detailsArtist = playlistinfo.artist;
			owner.detailsAlbum = playlistinfo.album;
		} else
		{
			owner.detailsTitle = "";
			owner.detailsArtist = "";
			owner.detailsAlbum = "";
		}
		owner.detailsExtra = "";
		owner.detailsDescription = item.description;
		owner.showPlayingItemDetails();
		owner.detailsRequested = true;
		owner.hidePlaylistPanel();
		owner.showDialog(2);
	}
}
