package com.mivorio.dev341420.app415676;

/**
 * How an episode is played: streamed from its URL, or downloaded first and played from the file.
 * The names are stored in the DEFAULT_PLAY_MODE preference.
 */
public enum PlayerType {
	STREAM,
	DOWNLOAD
}
