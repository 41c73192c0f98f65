/*
 * A Runnable that, when run, starts the activity described by its intent from its activity, so the
 * start can be handed to code that decides when to run it.
 */
package com.mivorio.dev453956.app912160;

import android.app.Activity;
import android.content.Intent;

/** Starts its intent from its activity when run (handed to AdLoader.runWithInterstitial). */
public class ActivityStarter implements Runnable {
	private final Activity activity;
	private final Intent intent;

	public ActivityStarter(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		activity.startActivity(intent);
	}
}
