/*
 * Hands out a distinct PendingIntent request code on each call.
 */
package com.mivorio.dev453956.app912160;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one each call, so that intents that differ only in their
 * extras are not merged by the system.
 */
public final class RequestCodes {
	private static final AtomicInteger counter = new AtomicInteger(1000);

	private RequestCodes() {
	}

	public static int next() {
		// Atomic, so concurrent callers never get the same code; the first call returns 1001.
		return counter.incrementAndGet();
	}
}
