package com.mivorio.dev641680.app742068;

final class TrackInfoStatusListener implements ShoutcastInfoTask.StatusListener {
	final Radio209722 radio;
	final AudioItem item;
	
	TrackInfoStatusListener(Radio209722 aRadio, AudioItem anItem) {
		radio = aRadio;
		item = anItem;
	}
	
	@Override
	public void onTrack(Track track) { 
		radio.showTrackInfo(item, track);
	}
	
	@Override
	public void onStatus(String url, int responseCode) { 
		// Only codes -1 and -3 record the URL as bad. Other codes leave lastBadUrl unchanged.
		if (responseCode == -3 || responseCode == -1) {
			radio.lastBadUrl = url;
		}
	}
}
