/*
 * Repeats a task on the main looper: each tick runs the task and posts itself again after
 * delayMillis, so the chain goes on until running is cleared or tickRunnable is removed.
 */
package com.mivorio.dev453956.app912160;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every delayMillis on the main thread while running is set. The owner starts it by
 * posting tickRunnable and setting running, and stops it by removing tickRunnable.
 */
public class BlinkTimer {
	public boolean running;
	public final Handler handler = new Handler(Looper.getMainLooper());
	public long delayMillis = 500L;
	public final Runnable tickRunnable;

	public BlinkTimer(final Runnable task) {
		tickRunnable = new Runnable() {
			@Override
			public void run() {
				if (running) {
					task.run();
					// delayMillis is read at every tick, so a new value takes effect from the next
					// repost.
					handler.postDelayed(this, delayMillis);
				}
			}
		};
	}
}
