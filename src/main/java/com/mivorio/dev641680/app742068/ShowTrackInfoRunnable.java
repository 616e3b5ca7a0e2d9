package com.mivorio.dev641680.app742068;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio209722	radio;
	final AudioItem	item;
	
	ShowTrackInfoRunnable(Radio209722 aRadio, AudioItem anItem) {
		radio = aRadio;
		this.item = anItem;
	}
	
	@Override
	public void run() {
    	// Opens dialog 2 with only the item's title and description. Every looked-up field is
    	// blanked.
    	radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = this.item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		radio.bindTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
