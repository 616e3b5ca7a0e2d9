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
        // Removes dialog 3 first; dialog 2 is shown only after the fields and views are set.
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackTitle = item.title;
        if(result != null)
        {
            outer.trackArtist = result.artist;
            outer.trackAlbum = result.album;
            outer.trackYear = result.year;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackComment = "";
        outer.trackDescription = item.description;
        outer.updateTrackInfoViews();
        outer.trackInfoLoaded = true;
        outer.finishTrackInfoLookup();
        outer.showDialog(2);
    }

    private final Radio209723 outer;
    private final AudioItem item;
}
