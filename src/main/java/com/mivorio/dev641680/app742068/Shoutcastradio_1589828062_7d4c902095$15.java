package com.mivorio.dev641680.app742068;

/**
 * Receives track-info results for one audio item and forwards them to the owning screen.
 */
final class Shoutcastradio_1589828062_7d4c902095$15 implements com.mivorio.dev641680.app742068.ShoutcastInfoTask.StatusListener {

    final Shoutcastradio_1589828062_7d4c902095 owner;
    final AudioItem item;

    Shoutcastradio_1589828062_7d4c902095$15(Shoutcastradio_1589828062_7d4c902095 a, AudioItem audioitem)
    {
        owner = a;
        item = audioitem;
    }

    @Override
    public final void onTrack(Track track)
    {
        Shoutcastradio_1589828062_7d4c902095.onTrackLoaded(owner, item, track);
    }

    @Override
    public final void onError(String errormsg, int i)
    {
        // Only codes -3 and -1 record the message; other error codes are ignored.
        if (i == -3 || i == -1)
            owner.trackInfoError = errormsg;
    }
}
