package com.mivorio.dev641680.app742068;

final class TrackInfoStatusListener implements ShoutcastInfoTask.StatusListener
{
    TrackInfoStatusListener(Radio209723 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(Track result)
    {
        outer.onShoutcastTrackLoaded(item, result);
    }

    @Override
    public final void onStatusChanged(String lastResult, int aiRes)
    {
        // Only codes -3 and -1 record the message; it stays until another such code replaces it.
        if(aiRes == -3 || aiRes == -1)
            outer.lastStatusMessage = lastResult;
    }

    private final Radio209723 outer;
    private final AudioItem item;
}
