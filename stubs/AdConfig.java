package com.mivorio.dev453956.app912160;

/** Stand-in for the ad service's settings (the real ad service cannot be had here): where an ad goes. */
public final class AdConfig {
	private AdConfig() {
	}

	public enum AdPosition {
		CONTENT
	}
}
