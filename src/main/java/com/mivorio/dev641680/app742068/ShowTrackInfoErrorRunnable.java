/*
 * Closes dialog 3 on the activity and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev641680.app742068;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {

    final Radio209724 outer;

    ShowTrackInfoErrorRunnable(final Radio209724 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
