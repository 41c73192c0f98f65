/*
 * Drives each of the three web screens through a Host that starts the app, opens screens from the
 * list screen's drawer and recreates or relaunches them, then checks what the screen does by
 * calling its WebViewClient, WebChromeClient and DownloadListener directly. Every test loops over
 * the screens in SCREENS order, so the same behaviour is asserted once per screen. Intents the
 * screens start are read from the shadow application's queue and toasts from ShadowToast. Each
 * test gets a fresh Host in setUp and must end every Host in endProcess.
 */
package com.mivorio.dev453956.app912160;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

/** The three web screens, reached from the list screen's drawer as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    /**
     * Order matters: drawer position n opens SCREENS[n-1], and each name is both the screen's
     * class simple name and its asset folder, which base(n) builds on.
     */
    private static final String[] SCREENS = {"Website685921", "Website685925", "Website685930"};
    /**
     * Intent extra holding a path such as "/page2.html" that the launched screen appends to its
     * asset base instead of loading "/index.html".
     */
    private static final String NAVIGATION_PAGE = "com.mivorio.dev453956.app912160.NAVIGATION_PAGE";

    private Application app;
    private Host host;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = Host.start();
    }

    /** The process ends: no screen or playlist manager of this test hears or sends the next one's broadcasts. */
    @After
    public void endProcess() {
        // Fails the test when any Host could not be ended, so no screen or playlist manager
        // outlives its test.
        assertTrue(Host.endAll());
    }

    /** Taps the drawer entry of screen n (1..3 = SCREENS[n-1]) on the screen on top and opens it. */
    private Activity open(int n) {
        ListView drawer = host.current().findViewById(R.id.mivorio_drawer_list);
        // Positions 1..3 are the web screens; open never taps position 0.
        shadowOf(drawer).performItemClick(n);
        Activity screen = host.follow();
        assertEquals(SCREENS[n - 1], screen.getClass().getSimpleName());
        // the WebView shows the start page: it is the first entry of its history
        shadowOf(web(screen)).pushEntryToHistory(shadowOf(web(screen)).getLastLoadedUrl());
        return screen;
    }

    private static WebView web(Activity screen) {
        return screen.findViewById(R.id.webView1);
    }

    private static WebViewClient client(Activity screen) {
        return shadowOf(web(screen)).getWebViewClient();
    }

    private static String base(int n) {
        return "file:///android_asset/" + SCREENS[n - 1];
    }

    /** Taps a link: the client routes it, and what it leaves to the WebView is loaded there, as the WebView does. */
    private static boolean tap(Activity screen, String url) {
        // True means the screen handled the URL itself; only on false is it loaded and pushed to
        // history, as the WebView would.
        boolean consumed = client(screen).shouldOverrideUrlLoading(web(screen), url);
        if (!consumed) {
            web(screen).loadUrl(url);
            shadowOf(web(screen)).pushEntryToHistory(url);
        }
        return consumed;
    }

    private Intent started() {
        // Removes and returns the oldest started intent, or null when none is queued, so every
        // call consumes one launch.
        return shadowOf(app).getNextStartedActivity();
    }

    private void assertStarted(String action, String data) {
        Intent intent = started();
        assertNotNull(data, intent);
        assertEquals(action, intent.getAction());
        // The data string is decoded so that a number or query the screen percent-encodes still
        // compares equal to the plain text.
        assertEquals(data, Uri.decode(intent.getDataString()));
    }

    @Test
    public void opensStartPageNavigationPageAndSavedHistory() throws Exception {
        for (int n = 1; n <= 3; n++) {
            Activity screen = open(n);
            assertEquals(base(n) + "/index.html", shadowOf(web(screen)).getLastLoadedUrl());
            try (InputStream in = screen.getAssets().open(SCREENS[n - 1] + "/index.html")) {
                // A first byte greater than zero shows the start page asset exists and is not
                // empty; read gives -1 at end of file.
                assertTrue(in.read() > 0);
            }
            // geolocation prompts are answered no
            final boolean[] answer = {true};
            shadowOf(web(screen)).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com/",
                    new GeolocationPermissions.Callback() {
                        @Override
                        public void invoke(String origin, boolean allow, boolean retain) {
                            answer[0] = allow;
                        }
                    });
            assertFalse(answer[0]);

            // a followed link survives recreation through the saved WebView history
            assertFalse(tap(screen, base(n) + "/page2.html"));
            Activity recreated = host.recreate();
            assertEquals(base(n) + "/page2.html", web(recreated).getUrl());
            // True because index.html lies below page2.html in the restored history.
            assertTrue(web(recreated).canGoBack());

            Intent intent = new Intent(app, screen.getClass()).putExtra(NAVIGATION_PAGE, "/page2.html");
            assertEquals(base(n) + "/page2.html", shadowOf(web(host.launch(screen.getClass(), intent))).getLastLoadedUrl());
        }
        // Website685921 refuses a page that climbs out of its asset base and shows its start page
        Intent climbing = new Intent(app, Website685921.class).putExtra(NAVIGATION_PAGE, "/../Website685925/index.html");
        // Only Website685921 is checked here; the ".." segment would leave its asset folder, so it
        // loads "/index.html" instead.
        assertEquals(base(1) + "/index.html", shadowOf(web(host.launch(Website685921.class, climbing))).getLastLoadedUrl());
    }

    @Test
    public void routesTappedLinks() {
        for (int n = 1; n <= 3; n++) {
            Activity screen = open(n);
            assertTrue(tap(screen, "tel:+1-555-010-0199"));
            // Dashes are stripped: "+1-555-010-0199" is dialled as "+15550100199".
            assertStarted(Intent.ACTION_DIAL, "tel:+15550100199");
            assertTrue(tap(screen, "tel:1-800-FLOWERS"));
            // Letters are dialled as their keypad digits, so "1-800-FLOWERS" becomes
            // "18003569377".
            assertStarted(Intent.ACTION_DIAL, "tel:18003569377");
            // The query is taken off the data: "?body=Hello" becomes the sms_body extra and the
            // data ends at the number.
            assertTrue(tap(screen, "sms:+15550100199?body=Hello"));
            Intent sms = started();
            assertEquals(Intent.ACTION_SENDTO, sms.getAction());
            assertEquals("sms:+15550100199", Uri.decode(sms.getDataString()));
            assertEquals("Hello", sms.getStringExtra("sms_body"));
            assertTrue(tap(screen, "smsto:+15550100199"));
            assertStarted(Intent.ACTION_SENDTO, "smsto:+15550100199");
            for (String url : new String[]{"mailto:info@example.com", "geo:52.3731,4.8922?q=Dam", "market://details?id=a.b",
                    "vnd.youtube:dQw4w9WgXcQ"}) {
                assertTrue(tap(screen, url));
                assertStarted(Intent.ACTION_VIEW, url);
            }
            // about:blank replays the last routed link
            assertTrue(tap(screen, "about:blank"));
            assertStarted(Intent.ACTION_VIEW, "vnd.youtube:dQw4w9WgXcQ");
            // http(s) loads in the page, and about:blank then reloads it
            assertFalse(tap(screen, "https://example.com/"));
            // An http(s) link is not consumed, so the WebView loads it and no intent is queued.
            assertNull(started());
            assertTrue(tap(screen, "about:blank"));
            // about:blank is consumed, so it is never loaded and the last loaded URL stays the
            // https page.
            assertEquals("https://example.com/", shadowOf(web(screen)).getLastLoadedUrl());

            // a mivorio link opens the app's screen it names, with its page
            int other = n % 3 + 1;
            assertTrue(tap(screen, "mivorio://" + SCREENS[other - 1] + "/page2.html"));
            Activity next = host.follow();
            assertEquals(SCREENS[other - 1], next.getClass().getSimpleName());
            assertEquals(base(other) + "/page2.html", shadowOf(web(next)).getLastLoadedUrl());
            // A mivorio link with no page opens the named screen, here the podcast screen rather
            // than a web screen.
            assertTrue(tap(next, "mivorio://Podcast35571"));
            assertTrue(host.follow() instanceof Podcast35571);
            // One back for each screen opened above in this round.
            host.back();
            host.back();
            // an unknown screen fails with the toast
            assertTrue(tap(screen, "mivorio://NoSuchScreen/x.html"));
            // Nothing is started for a name that matches no screen, and the toast quotes the whole
            // link.
            assertNull(started());
            assertEquals("Failed to open mivorio://NoSuchScreen/x.html", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void saysWhenNoAppTakesALink() {
        String[][] cases = {{"tel:555", "dialer_not_available"}, {"sms:555", "no_app_found_to_open_url"},
                {"mailto:a@b.c", "no_email_clients_configured"}, {"geo:1,2", "no_app_found_to_open_map_location"},
                {"market://details?id=a", "no_app_found_to_open_market_link"}, {"vnd.youtube:x", "no_app_found_to_open_url"}};
        for (int n = 1; n <= 3; n++) {
            Activity screen = open(n);
            // With activity checking on, Robolectric throws ActivityNotFoundException for an
            // intent no activity resolves, which the screen must catch and turn into the toast
            // below.
            shadowOf(app).checkActivities(true);
            for (String[] c : cases) {
                assertTrue(tap(screen, c[0]));
                // Looks the expected message up by resource name, so each scheme is matched to its
                // own string.
                int id = screen.getResources().getIdentifier(c[1], "string", screen.getPackageName());
                assertEquals(c[0], screen.getString(id), ShadowToast.getTextOfLatestToast());
            }
            // Turned off again before the next open(n), so the following screens start under the
            // same conditions.
            shadowOf(app).checkActivities(false);
        }
    }

    @Test
    public void handsDownloadsToAViewerElseOpensTheUrl() {
        String url = "https://example.com/files/brochure.pdf";
        for (int n = 1; n <= 3; n++) {
            Activity screen = open(n);
            // Arguments are URL, user agent, content disposition, MIME type and length; the screen
            // first tries a viewer for the MIME type.
            shadowOf(web(screen)).getDownloadListener().onDownloadStart(url, "ua", "attachment", "application/pdf", 10);
            Intent viewer = started();
            assertEquals(Intent.ACTION_VIEW, viewer.getAction());
            assertEquals(url, viewer.getDataString());
            assertEquals("application/pdf", viewer.getType());
        }
        // no app views PDFs, a browser takes the URL
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
        shadowOf(app).checkActivities(true);
        // The last screen opened by the loop is still on top.
        Activity screen = host.current();
        shadowOf(web(screen)).getDownloadListener().onDownloadStart(url, "ua", "attachment", "application/pdf", 10);
        Intent opened = started();
        assertEquals(url, opened.getDataString());
        // The fallback carries the URL alone, without the PDF MIME type.
        assertNull(opened.getType());
    }

    @Test
    public void refreshReloadsAndSpinsWhileLoading() {
        for (int n = 1; n <= 3; n++) {
            Activity screen = open(n);
            Toolbar toolbar = screen.findViewById(R.id.toolbar);
            MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
            // The progress action view is expanded only between onPageStarted and onPageFinished.
            assertFalse(refresh.isActionViewExpanded());
            client(screen).onPageStarted(web(screen), base(n) + "/index.html", null);
            assertTrue(refresh.isActionViewExpanded());
            assertTrue(refresh.getActionView() instanceof ProgressBar);
            client(screen).onPageFinished(web(screen), base(n) + "/index.html");
            assertFalse(refresh.isActionViewExpanded());

            assertTrue(toolbar.getMenu().performIdentifierAction(R.id.refresh, 0));
            // The refresh item calls reload exactly once per tap.
            assertEquals(1, shadowOf(web(screen)).getReloadInvocations());
            // Finishing the reload collapses the spinner again.
            client(screen).onPageFinished(web(screen), base(n) + "/index.html");
            assertFalse(refresh.isActionViewExpanded());
        }
    }

    @Test
    public void backGoesBackInThePageThenLeaves() {
        for (int n = 1; n <= 3; n++) {
            Activity screen = open(n);
            // The tap pushes page2.html on top of the start page in the history.
            tap(screen, base(n) + "/page2.html");
            pressBack(screen);
            assertEquals(base(n) + "/index.html", web(screen).getUrl());
            // The first back goes back in the WebView's history instead of finishing the screen.
            assertFalse(screen.isFinishing());
            pressBack(screen);
            // With no history left to go back to, back finishes the screen.
            assertTrue(screen.isFinishing());
            host.back();
        }
    }

    private void pressBack(Activity screen) {
        // Both the down and the up event are sent, as a real key press delivers them.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.pump();
    }
}
