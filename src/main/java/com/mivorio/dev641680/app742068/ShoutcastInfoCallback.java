/*
 * Passes one ShoutcastInfoTask's results to its owner screen for a single item: statistics go to
 * showTrackInfo, and a url for which asking again is useless goes to lastBadUrl.
 */
package com.mivorio.dev641680.app742068;

final class ShoutcastInfoCallback implements ShoutcastInfoTask.StatusListener {

    final Shoutcastradio_1589828062_7d4c902095 owner;
    final AudioItem item;

    ShoutcastInfoCallback(Shoutcastradio_1589828062_7d4c902095 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrack(ListenerStats stats)
    {
        // The task calls onStatus before this, so lastBadUrl is already set here; stats is
        // ListenerStats.empty() when the station gave none.
        owner.showTrackInfo(item, stats);
    }

    @Override
    public final void onStatus(String url, int code)
    {
        // Only codes -3 and -1 record the station's url; other codes are ignored.
        if (code == -3 || code == -1)
            owner.lastBadUrl = url;
    }
}
