package com.mivorio.dev641680.app742068;

/**
 * How the screens play a track; STREAM plays it from its uri as it arrives.
 */
public enum PlayerType {
	STREAM
}
