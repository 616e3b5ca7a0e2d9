/*
 * Receives a track-info lookup result and fills Radio209723's fields from the AudioItem's title
 * and description plus the result's artist, album and year. It then clears the task and pending
 * item, resets the scroll, removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev641680.app742068;

final class TrackInfoReadyCallback implements TrackInfoCallback
{
    TrackInfoReadyCallback(Radio209723 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(PlaylistInfo result)
    {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty, giving the same display as
        // TrackInfoFallbackRunnable.
        if(result != null)
        {
            outer.trackInfoArtist = result.artist;
            outer.trackInfoAlbum = result.album;
            outer.trackInfoYear = result.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingInfoItem = null;
        outer.showDialog(2);
    }

    private final Radio209723 outer;
    private final AudioItem item;
}
