/*
 * Hosts a WebView screen and routes each link either into the WebView or out to another app, based
 * on the link's scheme. On start it loads, in order of preference: a bundled asset page named by
 * an intent extra, a saved WebView state, or a default URL from resources. PageClient makes the
 * per-link decision and records the last routed URL in lastUrl, so that an about:blank navigation
 * can replay it. ChromeClient answers geolocation prompts; when permissions must be asked, it
 * parks the WebView callback and origin in activity fields until onRequestPermissionsResult
 * delivers the answer under request code 1. Page start and finish events toggle pageLoading and
 * expand or collapse the refresh action view.
 */
package com.mivorio.dev453956.app912160;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website685921 extends MivorioActivity {
    /**
     * Static, so every instance of this activity shares it; isParentReachable is its one use here.
     */
    private static MivorioActivity.ParentNavigationHelper reachabilityHelper = new MivorioActivity.ParentNavigationHelper();
    WebView webView;
    MenuItem refreshMenuItem;
    int navigationIndex = -1;
    private int pendingIndex = -1;
    /**
     * Selects routing branches in routeUrl. When false, sms and smsto links go to
     * startExternalIntent. When true, any link not matched by an earlier scheme branch takes the
     * catch-all branch, which opens non-web URIs externally.
     */
    private boolean useIntentRouting = false;
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and ChromeClient's prompt handler;
     * while false, every page request for location is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch drives built-in zoom, zoom support, overview mode and wide viewport together in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Requested together under request code 1, the code onRequestPermissionsResult matches to
     * resume a pending geolocation prompt.
     */
    private static String[] locationPermissions = { android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Holds the WebView's pending geolocation answer while the system permission dialog or the
     * rationale dialog is open; set together with geoOrigin.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    private final class ChromeClient extends WebChromeClient {
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Ignores the requested quota and grants twice the estimated size, e.g. an estimate of
            // 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(2L * estimatedDatabaseSize);
        }

        /**
         * Allows, denies or defers a page's location request, depending on geolocationEnabled and
         * on whether the app already holds both location permissions.
         */
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (Website685921.this.geolocationEnabled) {
                // Both fine and coarse must already be granted; the last argument false means the
                // WebView does not retain the decision, so the page is prompted again on later
                // requests.
                if (ContextCompat.checkSelfPermission(Website685921.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Website685921.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored because the answer arrives asynchronously, either in the dialog
                    // listeners below or in onRequestPermissionsResult.
                    Website685921.this.geoCallback = callback;
                    Website685921.this.geoOrigin = origin;

                    // A rationale is shown if either permission calls for one: OK proceeds to the
                    // system request, while Cancel or dismissing the dialog denies the page.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website685921.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Website685921.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String msg = Website685921.this.getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website685921.this, Website685921.locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Website685921.this.geoCallback.invoke(Website685921.this.geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Website685921.this.geoCallback.invoke(Website685921.this.geoOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Website685921.this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener).create().show();
                    } else {
                        // No rationale needed, so the system dialog is shown directly; its result
                        // comes back through onRequestPermissionsResult with code 1.
                        ActivityCompat.requestPermissions(Website685921.this, Website685921.locationPermissions, 1);
                    }
                }
            } else {
                // Location disabled for this screen, so the page is denied without asking the
                // user.
                callback.invoke(origin, false, false);
            }
        }

    }

    private final class PageClient extends WebViewClient {
        /**
         * Starts empty and is overwritten by most routeUrl branches; the about:blank branch reads
         * it to decide what to replay.
         */
        String lastUrl = "";

        PageClient() {
        }

        /**
         * Records the URI before trying, so even a failed launch becomes lastUrl. Any exception
         * counts as failure, and a toast is shown only when errorStringResource is non-zero.
         * Returns whether the activity started.
         */
        private boolean launchIntent(String action, Uri uri, int errorStringResource) {
            this.lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                Website685921.this.startActivity(intent);
                return true;
            }
            catch (Exception ex) {
                if (errorStringResource != 0)
                    Toast.makeText(Website685921.this.getApplicationContext(), errorStringResource, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Like launchIntent, but builds the intent through IntentHelper.createSmsIntent with the
         * original scheme, and always shows the same no-app toast on failure.
         */
        private boolean startExternalIntent(Uri uri, String scheme) {
            this.lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createSmsIntent(uri, scheme);
                Website685921.this.startActivity(intent);
                return true;
            }
            catch (Exception ex) {
                Toast.makeText(Website685921.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the link is handled outside the WebView, or simply swallowed, so the
         * WebView must not load it; returns false to let the WebView load it. Branch order
         * matters: app links first, then fixed schemes, then the intent-routing catch-all, then
         * the asset and about:blank special cases, and finally plain loading.
         */
        private boolean routeUrl(WebView wv, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();

            // Even when opening the app link fails, true is returned so the WebView does not try
            // to load it itself.
            if (UriChecks.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Website685921.this, uri)) {
                    Toast.makeText(Website685921.this.getApplicationContext(), Website685921.this.getString(R.string.failed_to_open_url, UriChecks.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme)) {
                // The DIAL action opens the dialer with the number filled in but does not place
                // the call.
                Uri numberUri = IntentBuilder.transformUri(UriChecks.normalizeTelUri(uri), 5432);
                launchIntent("android.intent.action.DIAL", numberUri, R.string.dialer_not_available);
                return true;
            }
            else if (Website685921.this.useIntentRouting == false && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri numberUri = IntentBuilder.transformUri(uri, 5432);
                startExternalIntent(numberUri, scheme);
                return true;
            }
            else if ("mailto".equals(scheme)) {
                launchIntent("android.intent.action.VIEW", IntentBuilder.transformUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme)) {
                launchIntent("android.intent.action.VIEW", IntentBuilder.transformUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme)) {
                launchIntent("android.intent.action.VIEW", IntentBuilder.transformUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
                launchIntent("android.intent.action.VIEW", IntentBuilder.transformUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            else if(Website685921.this.useIntentRouting) {
                Uri externalUri = null;
                String externalUrl = null;
                try {
                    if (UriChecks.isWebUri(uri)) {
                        this.lastUrl = urlString;
                        return false;
                    }
                    externalUri = IntentBuilder.toExternalUri(uri);
                    externalUrl = externalUri.toString();
                    try {
                        IntentHelper.openUrl(wv.getContext(), externalUrl);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(Website685921.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = externalUrl;
                    return true;
                } catch (Exception ex) {
                    if (UriChecks.isWebUri(uri)) {
                        Toast.makeText(Website685921.this.getApplicationContext(), Website685921.this.getString(R.string.failed_to_open_url, UriChecks.formatDisplayText(UriChecks.getDisplayText(uri))), Toast.LENGTH_SHORT).show();
                        this.lastUrl = urlString;
                        return true;
                    }

                    if (externalUri != null) {
                        Toast.makeText(Website685921.this.getApplicationContext(), Website685921.this.getString(R.string.failed_to_open_url, UriChecks.getDisplayText(externalUri)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = externalUrl;
                        return true;
                    }

                    Toast.makeText(Website685921.this.getApplicationContext(), Website685921.this.getString(R.string.failed_to_open_url, UriChecks.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
                    this.lastUrl = urlString;
                    return true;
                }
            }
            else if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(urlString))
            {
                // check the scheme of the previous URL
                Uri previousUri = Uri.parse(this.lastUrl);
                String previousScheme = null;
                if (previousUri != null) previousScheme = previousUri.getScheme();

                // The previous URL's scheme decides the replay. Example: after a geo link, lastUrl
                // holds the URI passed to launchIntent; if its scheme is geo, a following
                // about:blank routes it again and reopens the map app instead of showing a blank
                // page.
                boolean isRoutedScheme
                        = "mivorio".equals(previousScheme)
                        || "tel".equals(previousScheme)
                        || "mailto".equals(previousScheme)
                        || "geo".equals(previousScheme)
                        || "market".equals(previousScheme)
                        || "vnd.youtube".equals(previousScheme)
                        || "sms".equals(previousScheme)
                        || "smsto".equals(previousScheme);

                // if the last URL matches one of the application schemes, route it
                if (isRoutedScheme) {
                    this.routeUrl(wv, previousUri);
                } else {
                    // Otherwise the previous page is reloaded in the WebView in place of the blank
                    // page.
                    wv.loadUrl(this.lastUrl);
                }

                return true;
            }
            else {
                // Ordinary links load in the WebView and become the URL that a later about:blank
                // replays.
                this.lastUrl = urlString;
                return false;
            }
        }

        /**
         * Deliberate no-op; subresource loads have no effect here.
         */
        @Override
        public final void onLoadResource(WebView view, String url) {

        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Ends the loading state, collapses the refresh action view and flushes cookies to
            // storage once the page is done.
            pageLoading = false;
            if (Website685921.this.refreshMenuItem != null)
                android.support.v4.view.MenuItemCompat.collapseActionView(Website685921.this.refreshMenuItem);
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Marks loading even before the menu exists; onCreateOptionsMenu checks pageLoading to
            // expand the spinner late.
            pageLoading = true;
            startRefreshSpinner();
        }

        /**
         * Load errors are ignored, so the WebView shows its own error page.
         */
        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Request-based overload used from API 24; it shares routeUrl with the string overload so
         * both paths route identically.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView wv, WebResourceRequest request) {
            return this.routeUrl(wv, request.getUrl());
        }

        /**
         * Null or empty URLs are recorded and consumed, so nothing loads.
         */
        @Override
        public final boolean shouldOverrideUrlLoading(WebView wv, String urlString) {
            // handle the launching of an intent due to clicking on a link
            if (urlString == null || urlString.equals("")) {
                this.lastUrl = urlString;
                return true;
            }

            return this.routeUrl(wv, Uri.parse(urlString));
        }
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from a string-array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static boolean isWithinAssetBase(String url, String baseUrl) {
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        String basePath = Uri.parse(baseUrl).getPath();
        if (path == null || basePath == null || !"file".equals(uri.getScheme())) return false;
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) return false;
        }
        return path.startsWith(basePath);
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it. A missing method or a
     * failed call is silently ignored, and nothing happens while webView is null.
     */
    private void invokeWebViewMethod(String name) {
        Method method;
        if (webView != null) {
            try {
                method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignore) {

            }
        }
    }

    @Override
    public void onBackPressed() {
        // Goes straight to the default behavior; WebView history is walked in onKeyDown before
        // this is reached.
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 marks an unresolved navigation index, so the resolution happens once per instance.
        if (navigationIndex == -1)
            navigationIndex = NavigationResolver.resolveNavigationIndex(this);

        this.setToolbarTitle(R.string.Website685921_activity_title);
        // Must run before the CookieSyncManager.getInstance calls in onResume, onPause and
        // onPageFinished.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) this.findViewById(R.id.webView1);
        // The chrome client is set first, so geolocation prompts are routed through the permission
        // logic above.
        this.webView.setWebChromeClient(new ChromeClient());

        if (this.geolocationEnabled)
            this.webView.getSettings().setGeolocationEnabled(true);

        this.webView.setWebViewClient(new PageClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);

        this.webView.getSettings().setDatabaseEnabled(true);
        // Database storage is placed under the app's own data directory, built from the package
        // name.
        String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
        this.webView.getSettings().setDatabasePath(databasePath);

        this.webView.getSettings().setDomStorageEnabled(true);

        // From Lollipop, mixed content is allowed in compatibility mode and third-party cookies
        // are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            // Plugins are switched on for API levels above ECLAIR_MR1.
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);

        // Downloads are handed to whichever app can view the URL with its MIME type; if none
        // exists, the URL is passed to IntentHelper.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
                {
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setDataAndType(Uri.parse(url), mimetype);
                    try {
                        Website685921.this.startActivity(intent);
                    }
                    catch (ActivityNotFoundException ex) {
                        IntentHelper.openUrl(webView.getContext(), url);
                    }
                    return;
                }
        });

        // Becomes null if the intent lacks the extra; the check below covers both null and empty.
        String navigationPage = "";
        Intent callingIntent = this.getIntent();
        if (callingIntent != null) {
            navigationPage = callingIntent.getStringExtra("com.mivorio.dev453956.app912160.NAVIGATION_PAGE");
        }

        // Precedence: a non-empty navigation page that stays inside this asset base, then saved
        // WebView state, then the default content URL from resources. A page rejected by
        // isWithinAssetBase falls through to the next choice.
        String assetBaseUrl = "file:///android_asset/Website685921";
        if (navigationPage != null && navigationPage.equals("") == false
                && isWithinAssetBase(assetBaseUrl + navigationPage, assetBaseUrl)) {
            String modifiedUrl = assetBaseUrl + navigationPage;
            this.webView.loadUrl(modifiedUrl);
        } else if (savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        } else {
            this.webView.loadUrl(getString(R.string.Website685921_webview_content));
        }

        // The content ad is loaded on creation and again in onDelayedAdLoad.
        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPosition.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so page events can expand or collapse the refresh view. If a page started loading
        // before the menu existed, the spinner is expanded now.
        this.refreshMenuItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
            this.startRefreshSpinner();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same layout slot used in onCreate.
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPosition.CONTENT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back first walks the WebView history; only when there is none does the key reach the
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack())
        {
            this.webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.refresh:
                // Reloads the current page; onPageStarted then shows the spinner again.
                if (this.webView != null)
                    this.webView.reload();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pauses the WebView and stops cookie syncing while the activity is not in the foreground.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Code 1 is the code used by both geolocation permission requests in ChromeClient.
        switch (requestCode) {
            case 1: {
                // Handled only while a geolocation prompt is pending; otherwise the result goes to
                // the superclass.
                if (this.geoCallback != null && this.geoOrigin != null) {
                    boolean allAccepted = true;

                    if (grantResults.length > 0) {
                        // Stops at the first refusal. Example: results GRANTED then DENIED leave
                        // allAccepted false, so the page is denied.
                        for (int i : grantResults) {
                            allAccepted = i == PackageManager.PERMISSION_GRANTED;
                            if (allAccepted == false) break;
                        }
                    } else {
                        // If request is cancelled, the result arrays are empty.
                        allAccepted = false;
                    }

                    // The answer is delivered without retaining it, then the pending fields are
                    // cleared so a later result cannot reuse a stale callback.
                    this.geoCallback.invoke(this.geoOrigin, allAccepted, false);
                    this.geoCallback = null;
                    this.geoOrigin = null;
                } else {
                    super.onRequestPermissionsResult(requestCode,
                            permissions, grantResults);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Mirrors onPause: resumes the WebView and restarts cookie syncing.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView state is written beside the base state, and onCreate restores it when no
        // navigation page is given.
        this.webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // The layout must provide the webView1 and contentAdLayout views that onCreate looks up.
        setContentView(R.layout.webview_main);
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored the refresh item.
     */
    protected final void startRefreshSpinner() {
        if (this.refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper, passing the fixed string "material".
        return Website685921.reachabilityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Website685921_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label reported to analytics for every instance of this screen.
        return ("Website");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

}
