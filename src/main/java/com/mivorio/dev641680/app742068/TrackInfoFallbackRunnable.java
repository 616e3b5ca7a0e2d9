/*
 * Fills a Radio209723's track-info fields from the AudioItem alone, keeping title and description
 * and blanking the other text fields. It also clears the pending task and item, resets the scroll,
 * removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev641680.app742068;

final class TrackInfoFallbackRunnable implements Runnable
{
    TrackInfoFallbackRunnable(Radio209723 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.pendingInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    private final Radio209723 outer;
    private final AudioItem item;
}
