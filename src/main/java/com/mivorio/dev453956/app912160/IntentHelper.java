/*
 * Turns links from the web screens into intents. App links start one of the app's own screens,
 * matched without regard to case against a resource list of screen names; sms links open a
 * messaging app; other URLs go to whatever app views them.
 */
package com.mivorio.dev453956.app912160;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intents for the links the web screens hand to other apps or to the app's own screens.
 */
public final class IntentHelper {
    /**
     * The key under which the page path travels to the screen that is started.
     */
    static final String EXTRA_NAVIGATION_PAGE = "com.mivorio.dev453956.app912160.NAVIGATION_PAGE";

    private IntentHelper() {
    }

    /**
     * Opens the app's screen named by a mivorio link (mivorio://Website685925/page.html), with
     * the path, if any, as the page to show. False when the screen is unknown or cannot start.
     */
    public static boolean openAppLink(Activity activity, Uri uri) {
        String name = uri.getHost();
        if (name == null || name.length() == 0) return false;
        String className = null;
        // The entry's own spelling is kept, so a link whose host is written in a different case
        // still yields a class name with the right case.
        for (String entry : activity.getResources().getStringArray(R.array.activity_000_classes)) {
            if (entry.equalsIgnoreCase(name)) {
                className = entry;
                break;
            }
        }
        if (className == null) return false;
        Intent intent = new Intent();
        // The screen is looked for only in this class's package.
        intent.setClassName(activity, IntentHelper.class.getPackage().getName() + "." + className);
        String page = uri.getPath();
        // A path that is just "/" is not passed on.
        if (page != null && page.length() > 1) {
            intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /** The intent that opens an sms:/smsto: link in a messaging app, with its body if given. */
    public static Intent createSmsIntent(Uri uri, String scheme) {
        // For "sms:123?body=Hi" the part is "123?body=Hi", which gives the number "123" and the
        // body "Hi".
        String part = uri.getSchemeSpecificPart();
        String number = part;
        String body = null;
        int query = part.indexOf('?');
        if (query >= 0) {
            number = part.substring(0, query);
            // Only body= parameters are read, and if there are several, the last one wins.
            for (String param : part.substring(query + 1).split("&")) {
                if (param.startsWith("body=")) body = param.substring(5);
            }
        }
        // The new URI carries only the scheme and the number, so the query is left out of it.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, number, null));
        if (body != null) intent.putExtra("sms_body", body);
        return intent;
    }

    /** Opens a URL in the app that views it; throws ActivityNotFoundException when there is none. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting from a non-Activity context needs NEW_TASK, or startActivity throws.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
