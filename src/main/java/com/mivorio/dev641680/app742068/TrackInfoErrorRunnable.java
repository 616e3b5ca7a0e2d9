package com.mivorio.dev641680.app742068;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio209722	radio;
	
	TrackInfoErrorRunnable(Radio209722 aRadio) {
		radio = aRadio;
	}
	
	@Override
	public void run() {
		// Removes dialog 3, then shows a long toast. No info dialog opens.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
