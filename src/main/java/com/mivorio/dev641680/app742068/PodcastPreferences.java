package com.mivorio.dev641680.app742068;

import android.content.Context;

/**
 * The user's playback preferences.
 */
public class PodcastPreferences {
	private static final String PREF_FILENAME = "com.mivorio.dev641680.app742068.PodcastPreferences";
	private static final String PREF_KEY_PLAYER_TYPE = "PLAYER_TYPE";

	/**
	 * The stored player type name, STREAM when none is stored.
	 */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.valueOf(context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE)
				.getString(PREF_KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}
