package com.mivorio.dev641680.app742068;

final class TrackInfoStatusListener implements ListenerStatsFetcher.StatusListener {

    final Radio209724 outer;

    final AudioItem item;

    TrackInfoStatusListener(final Radio209724 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onError(final String s, final int i) {
        // Only error codes -3 and -1 keep the returned text on the outer activity; other errors
        // are ignored.
        if ((i == -3) || (i == -1)) {
            outer.lastBadHtml = s;
        }
    }

    @Override
    public final void onStatsLoaded(final ListenerStats stats) {
        outer.showTrackInfo(item, stats);
    }
}
