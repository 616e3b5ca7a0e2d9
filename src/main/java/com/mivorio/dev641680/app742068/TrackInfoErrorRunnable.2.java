package com.mivorio.dev641680.app742068;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    TrackInfoErrorRunnable(Radio209723 outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG; no info dialog follows.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    private final Radio209723 outer;
}
