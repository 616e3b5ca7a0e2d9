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
        outer.resetTrackInfo();
        outer.finishTrackInfoLookup();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackComment = "";
        outer.trackDescription = item.description;
        outer.updateTrackInfoViews();
        outer.trackInfoLoaded = true;
        outer.showDialog(2);
    }

    private final Radio209723 outer;
    private final AudioItem item;
}
