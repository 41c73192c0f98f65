/*
 * Whether playing an uncached episode streams it or downloads it.
 */
package com.mivorio.dev453956.app912160;

/**
 * What a play request does with an episode that is not in the cache: stream it, or download it
 * first. The names are the entry values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
	STREAM,
	DOWNLOAD
}
