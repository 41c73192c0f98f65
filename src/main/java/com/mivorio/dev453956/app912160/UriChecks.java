/*
 * Sorts URIs by scheme for the web screens and prepares them for display. App links and web links
 * are told apart by case-insensitive scheme checks, phone URIs are reduced to dialable digits, and
 * display text is decoded and shortened to fit a toast.
 */
package com.mivorio.dev453956.app912160;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Tests and display forms for the URIs the web screens route.
 */
public final class UriChecks {
    static final String APP_LINK_SCHEME = "mivorio";
    private static final int MAX_DISPLAY_LENGTH = 60;

    private UriChecks() {
    }

    /** A link to one of the app's own screens: mivorio://ScreenName/optional/page.html */
    public static boolean isAppLink(Uri uri) {
        return uri != null && APP_LINK_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    /** A URI the WebView loads itself. */
    public static boolean isWebUri(Uri uri) {
        if (uri == null) return false;
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /** A tel: URI holding only the dialable characters of its number, letters as their keypad digits. */
    public static Uri normalizeTelUri(Uri uri) {
        // The URI must not be null. For "tel:1-800-FLOWERS" the letters become digits first and
        // then the separators go, giving "18003569377".
        String number = PhoneNumberUtils.stripSeparators(
                PhoneNumberUtils.convertKeypadLettersToDigits(uri.getSchemeSpecificPart()));
        return Uri.fromParts("tel", number == null ? "" : number, null);
    }

    /** The URI as a user reads it, escapes decoded. */
    public static String getDisplayText(Uri uri) {
        return uri == null ? "" : Uri.decode(uri.toString());
    }

    /** Shortens a long display text to fit a toast. */
    public static String formatDisplayText(String text) {
        if (text == null) return "";
        if (text.length() <= MAX_DISPLAY_LENGTH) return text;
        // Keeps 59 characters and adds one ellipsis, so the result is exactly 60 characters long.
        return text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }
}
