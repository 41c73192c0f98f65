/*
 * Passes routed URIs through unchanged, and lower-cases the scheme of URIs that are handed to
 * other apps.
 */
package com.mivorio.dev453956.app912160;

import android.net.Uri;

/**
 * Gives the URI each routed launch is started with.
 */
public final class IntentBuilder {

    private IntentBuilder() {
    }

    /**
     * The int that comes with each call (5432, 5418, 5383) has no known meaning; the routed
     * URI is already in the form its launch needs, so it is returned as it is.
     */
    public static Uri transformUri(Uri uri, int flags) {
        return uri;
    }

    /** An unrecognised URI in the form handed to another app (scheme lower-cased). */
    public static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
