/*
 * Runnable that removes dialog 3 from the given Radio209725 and then shows a long toast with the
 * unable-to-get-track-info message.
 */
package com.mivorio.dev641680.app742068;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    final Radio209725 radio;

    TrackInfoFailureRunnable(Radio209725 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Dialog 3 is removed before the toast.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
