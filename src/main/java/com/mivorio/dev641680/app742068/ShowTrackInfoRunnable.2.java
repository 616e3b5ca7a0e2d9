package com.mivorio.dev641680.app742068;

/**
 * Shows only the item's own title and description; the other fields are blanked so nothing from a
 * previous track remains.
 */
final class ShowTrackInfoRunnable implements Runnable {

    final Radio209724 outer;

    final AudioItem item;

    ShowTrackInfoRunnable(final Radio209724 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.dismissTrackInfoWait();
        outer.clearTrackInfoCache();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
