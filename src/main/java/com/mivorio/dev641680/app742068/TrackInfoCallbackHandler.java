package com.mivorio.dev641680.app742068;

final class TrackInfoCallbackHandler implements TrackInfoCallback {
	final Radio209722	radio;
	final AudioItem	item;
	
	TrackInfoCallbackHandler(Radio209722 aRadio, AudioItem item) {
		radio = aRadio;
		this.item = item;
	}
	
	@Override
	public void onResult(PlaylistInfo trackInfo) {
		// A null result still opens dialog 2, with artist, album and year blanked. Title and
		// description always come from the item.
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		radio.bindTrackInfoViews();
		radio.showingTrackInfo = true;
	    // This runs after the fields are set and before showDialog.
	    radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
