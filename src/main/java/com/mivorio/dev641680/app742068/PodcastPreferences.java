package com.mivorio.dev641680.app742068;

import android.content.Context;

/**
 * The user's playback preferences. The app has no settings screen for them, so the player type is
 * always STREAM.
 */
public class PodcastPreferences {
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
