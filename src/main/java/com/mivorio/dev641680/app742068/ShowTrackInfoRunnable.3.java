package com.mivorio.dev641680.app742068;

/**
 * Shows track info when only the item's title and description are known, with every other field
 * cleared.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Radio209725 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio209725 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.resetTrackInfo();
        this.radio.prepareTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.refreshTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
