/*
 * Names the states of loading, expanding and saving a playlist: in progress, done, failed or
 * cancelled.
 */
package com.mivorio.dev453956.app912160;

/**
 * Step and outcome of the playlist manager's work, stored by name in its shared preferences.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	EXPANDING,
	SAVING,
	FRESH,
	STALE,
	NOT_FOUND,
	EXPANDED,
	SAVED,
	ERROR_LOADING,
	ERROR_EXPANDING,
	ERROR_SAVING,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING
}
