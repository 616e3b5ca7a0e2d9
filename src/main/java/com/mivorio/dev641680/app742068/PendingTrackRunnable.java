/*
 * Closes the owner screen's dialog 3, then shows a long toast saying the track info could not be
 * loaded.
 */
package com.mivorio.dev641680.app742068;

import android.widget.Toast;

final class PendingTrackRunnable implements Runnable {

	final Shoutcastradio_1589828062_7d4c902095 owner;

	PendingTrackRunnable(Shoutcastradio_1589828062_7d4c902095 screen)
	{
		owner = screen;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
