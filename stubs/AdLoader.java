package com.mivorio.dev453956.app912160;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which cannot be had here: it shows no ad, and runWithInterstitial runs its
 * Runnable at once, as if the interstitial had been closed.
 */
public final class AdLoader {
	private AdLoader() {
	}

	public static void loadAd(Activity activity, LinearLayout adLayout, AdConfig.AdPosition position) {
	}

	public static void runWithInterstitial(Activity activity, Runnable next) {
		next.run();
	}

	public static void resumeAds() {
	}

	public static void onActivityStop(Activity activity) {
	}
}
