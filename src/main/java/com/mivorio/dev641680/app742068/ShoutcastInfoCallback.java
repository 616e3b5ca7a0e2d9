package com.mivorio.dev641680.app742068;

/**
 * Receives track-info results for one audio item and forwards them to the owning screen.
 */
final class ShoutcastInfoCallback implements com.mivorio.dev641680.app742068.ShoutcastInfoTask.StatusListener {

    final Shoutcastradio_1589828062_7d4c902095 owner;
    final AudioItem item;

    ShoutcastInfoCallback(Shoutcastradio_1589828062_7d4c902095 a, AudioItem audioitem)
    {
        owner = a;
        item = audioitem;
    }

    @Override
    public final void onTrack(ListenerStats track)
    {
        owner.showTrackInfo(item, track);
    }

    @Override
    public final void onStatus(String errormsg, int i)
    {
        // Only codes -3 and -1 record the message; other error codes are ignored.
        if (i == -3 || i == -1)
            owner.lastBadUrl = errormsg;
    }
}
