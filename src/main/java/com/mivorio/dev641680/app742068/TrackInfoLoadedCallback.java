/*
 * Takes loaded track info and copies it, along with the item's title and description, into the
 * activity's trackInfo fields. It then clears the pending task and item and replaces dialog 3 with
 * dialog 2.
 */
package com.mivorio.dev641680.app742068;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

    final Radio209724 outer;

    final AudioItem item;

    TrackInfoLoadedCallback(final Radio209724 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final PlaylistInfo info) {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            // A null info still leads to dialog 2, with artist, album and year left empty.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The scroll position goes back to the top for each newly shown track.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingItem = null;
        outer.showDialog(2);
    }
}
