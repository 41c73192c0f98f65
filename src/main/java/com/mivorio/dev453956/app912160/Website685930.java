/*
 * Hosts a WebView that shows a bundled asset page named by an intent extra, a session restored
 * from saved state, or the page URL held in a string resource, with JavaScript, DOM storage and
 * database storage turned on. Every link the page follows passes through
 * UrlOverrideClient.routeUrl. It sends app links, tel, mailto, geo, market and YouTube URIs (and
 * sms in one mode) to other activities, and useIntentHandling decides whether other URLs load in
 * the WebView or go to outside apps. PermissionChromeClient answers geolocation prompts, parking
 * the WebView callback in geoCallback and geoOrigin until onRequestPermissionsResult with request
 * code 1 supplies the user's answer. The loading flag and refreshItem link the page callbacks to
 * the options menu, so the refresh item expands during a load even if the menu is inflated after
 * the load began.
 */
package com.mivorio.dev453956.app912160;

import android.Manifest;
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

/**
 * The short overrides below return fixed answers to the MivorioActivity hooks: layout, toolbar,
 * analytics labels and parent navigation.
 */
public class Website685930 extends MivorioActivity  {

    /**
     * Assigned in onCreate. onKeyDown and onSaveInstanceState use it without a null check, so they
     * rely on onCreate having run first.
     */
    WebView webView;
    /**
     * Null until onCreateOptionsMenu inflates the menu. startRefreshAnimation and onPageFinished
     * both check for null, so page callbacks that arrive before the menu exists leave it alone.
     */
    MenuItem refreshItem;

    /**
     * Expands the refresh item's action view while a page loads, and onPageFinished collapses it.
     * onCreateOptionsMenu calls this again when loading is still true, so a load that began before
     * the menu existed is still shown.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website685930_activity_title);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    public void onBackPressed(){
      
      
        super.onBackPressed();

    }



    @Override
     public void onCreate(Bundle savedInstanceState) {
    
        super.onCreate(savedInstanceState);
        
        // Resolved only while the index is still -1, so a value that was already assigned is kept.
        if (navigationIndex == -1) {
            navigationIndex = NavigationResolver.resolveNavigationIndex(this);
        }

        // Set the title in the toolbar
        setToolbarTitle(R.string.Website685930_activity_title);
        
        // Must run before the CookieSyncManager.getInstance calls in onPause, onResume and
        // onPageFinished, which throw if no instance has been created.
        CookieSyncManager.createInstance(this);
        
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new PermissionChromeClient());
        // Only turns geolocation on in the settings when the flag is set. PermissionChromeClient
        // checks the same flag and denies every prompt when it is false.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new UrlOverrideClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Points WebView databases at the app's private databases directory, built from the
        // package name.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // The mixed content mode and third-party cookie APIs exist only from Lollipop (API 21), so
        // older devices skip them.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // Plugin state is set only on SDK levels above ECLAIR_MR1.
        if( android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 ){
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // zoomEnabled drives built-in zoom, zoom support, overview mode and wide viewport
        // together. The on-screen zoom buttons stay hidden either way, so zooming is by gesture
        // only.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        // Hand downloads over to another app
        webView.setDownloadListener(new DownloadListener(){
            // setDataAndType passes the reported MIME type along, so the receiving app is chosen
            // by file type as well as by URL.
            public void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype,
                    long contentLength) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setDataAndType(Uri.parse(url), mimetype);
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        // Fall back to opening the URL
                        IntentHelper.openUrl(webView.getContext(), url);
                    }
                }
            });
        
        // getStringExtra returns null when the extra is absent, so the check below treats both
        // null and the initial empty string as "no override".
        String urlOverride = "";
        
        // Check if overridden URL provided = navigation action
        Intent intent = getIntent();
        if (intent != null) {
            urlOverride = intent.getStringExtra("com.mivorio.dev453956.app912160.NAVIGATION_PAGE");
        }
        
        // Handle overridden URL
        if (urlOverride != null && !urlOverride.equals("") ) {
            // URL override provided so treat it as filename
            String urlCombined = "file:///android_asset/Website685930" + urlOverride;
            webView.loadUrl(urlCombined);
        } else if (savedInstanceState != null) {
            // Saved state is used only when there is no override, so a navigation extra takes
            // precedence when the activity is recreated.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website685930_webview_content));
        }
        
        // Load an ad into ad layout
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
    }  
    
    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it on
     * webView. Lookup and invocation failures are swallowed, so a method the platform lacks is
     * simply skipped. Nothing happens while webView is still null.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            Method method;
            try {
                method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) 
            {
            } catch (InvocationTargetException e)
            {
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        
        // Get the refresh item
        refreshItem = menu.findItem(R.id.refresh);
        // The page may already be loading when the menu is first created, so the animation is
        // started here to catch up.
        if (loading) {
            startRefreshAnimation();
        }
        
        return super.onCreateOptionsMenu(menu);
            
    }

        /**
         * Loads the content ad into the same layout that onCreate filled, after the superclass has
         * done its own delayed work.
         */
        @Override
        public void onDelayedAdLoad() {
            super.onDelayedAdLoad();

            // Load an ad into ad layout
            AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
        }

	@Override
        protected void onDestroy() {
		// Call the superclass to wrap up.
		super.onDestroy();
	}

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request code 1 matches every permission request made from PermissionChromeClient.
        switch (requestCode) {
            case 1:
                // Handles the result only while a geolocation prompt is pending. Otherwise the
                // result falls through to the superclass.
                if (geoCallback != null && geoOrigin != null) {
                    boolean granted = false;
                    // Access is granted only when the results are non-empty and every entry is
                    // granted. For example, [GRANTED, DENIED] gives false, and an empty array from
                    // an interrupted request also gives false.
                    if (grantResults.length > 0) {

                        granted = true;
                        for (int result : grantResults) {
                            if (result != PackageManager.PERMISSION_GRANTED) {
                                granted = false;
                                break;
                            }
                        }

                    }

                    // Passing false as the third argument tells the WebView not to retain the
                    // decision, so the same origin is asked again next time. The fields are then
                    // cleared so a later result cannot answer this prompt twice, and return skips
                    // the superclass.
                    geoCallback.invoke(geoOrigin, granted, false);
                    geoCallback = null;
                    geoOrigin = null;
                    return;
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The same two permissions that onGeolocationPermissionsShowPrompt checks, requested together
     * under code 1.
     */
    private static String[] locationPermissions = {
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"
            };

    /**
     * Declared as an inner class so it can read and write the activity's geolocation fields and
     * show dialogs on the activity.
     */
    private final class PermissionChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String origin, String databaseIdentifier,
                                            long currentQuota, long estimatedSize, long totalQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size: an estimate of 5 MB yields a quota of 10 MB.
            // currentQuota and totalQuota are not consulted.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }


        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                                                       final GeolocationPermissions.Callback callback) {

            // Flow: allow at once if both permissions are held. Otherwise store the callback and
            // ask the user, first showing an explanation dialog if the user has declined before.
            // When the feature is off, deny.
            if (geolocationEnabled) {

                // Check for runtime permissions
                boolean hasPermission = ContextCompat.checkSelfPermission(Website685930.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Website685930.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

                // With both permissions already granted, the callback is answered directly and
                // never stored.
                if (hasPermission) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored so onRequestPermissionsResult or the dialog buttons can answer later.
                    // A newer prompt overwrites any answer still pending.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // shouldShowRequestPermissionRationale is true after an earlier refusal
                    // without "don't ask again". Only then is the explanation dialog shown before
                    // the system request.
                    boolean hasDeniedBefore =
                            ActivityCompat.shouldShowRequestPermissionRationale(Website685930.this,
                                    Manifest.permission.ACCESS_FINE_LOCATION)
                                    || ActivityCompat.shouldShowRequestPermissionRationale(Website685930.this,
                                    Manifest.permission.ACCESS_COARSE_LOCATION);

                    if (hasDeniedBefore) {
                        String message = getString(R.string.location_permission_request);
                        new android.support.v7.app.AlertDialog.Builder(Website685930.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    // The positive button reports BUTTON_POSITIVE and the negative
                                    // reports BUTTON_NEGATIVE, so both listeners share the same
                                    // switch and each takes only its own branch: OK requests
                                    // permissions, Cancel denies.
                                    public void onClick(DialogInterface dialog, int id) {

                                        switch (id) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Website685930.this, locationPermissions, 1);
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                geoCallback.invoke(geoOrigin, false, false);
                                                break;
                                        }

                                    }

                                })
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        switch (id) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Website685930.this, locationPermissions, 1);
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                geoCallback.invoke(geoOrigin, false, false);
                                                break;
                                        }
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    // Dismissing the dialog by back or by tapping outside denies
                                    // the origin, just like Cancel.
                                    public void onCancel(DialogInterface dialog) {
                                        geoCallback.invoke(geoOrigin, false, false);
                                    }
                                })
                                .create()
                                .show();
                    } else {
                        // No explanation is needed, so the system request goes out at once and its
                        // answer arrives in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Website685930.this, locationPermissions, 1);
                    }
                }
            } else {
                // Geolocation is off for this screen, so every origin is refused and the refusal
                // is not retained.
                callback.invoke(origin, false, false);
            }
        }
    }

	@Override
	protected void onPause() {
		super.onPause();
		// Pause the WebView if the device supports.
		invokeWebViewMethod("onPause");
        // Cookie syncing stops while the activity is paused and restarts in onResume, both relying
        // on the instance created in onCreate.
        CookieSyncManager.getInstance().stopSync();
	}
        
	@Override
	protected void onResume() {
		super.onResume();
                // Resume the WebView if the device supports.
		invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
                
	}
        
    protected void onStart() {
                super.onStart();
                
    	}
        
    @Override
	protected void onStop() {
		super.onStop();
        }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	
            switch (item.getItemId()) {
                    // Reloads the current page. The item is consumed even when webView is null, so
                    // it never reaches the superclass.
                    case R.id.refresh:
                            if (webView != null) {
                                    webView.reload();
                                }
                                return true;
                default:
                    return super.onOptionsItemSelected(item);		
            }
        }

    /**
     * The back key steps back through WebView history first. Back with no history left, and every
     * other key, go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Navigate back within the WebView while it has history
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes WebView history into the same bundle that onCreate passes to restoreState when no
        // URL override is given.
        webView.saveState(outState);
    }

    /**
     * lastUrl records the URL most recently handled or loaded. routeUrl replays it when the
     * WebView is sent to about:blank.
     */
    private final class UrlOverrideClient extends WebViewClient {
        
        String lastUrl = "";

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // A null or empty URL is consumed, so the WebView does not try to load it.
            if (url == null || url.equals("")) {
                // Tell webview that the URI has already been handled
                lastUrl = url;
                return true;
            }


            return routeUrl(view, Uri.parse(url));
        }


		/**
		 * Called from API 24 on with a request object, whose Uri goes straight to routeUrl without
		 * the empty check of the string overload.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

			return routeUrl(view, request.getUrl());
		}

        /**
         * Returns true when the URI was handled here and the WebView must not load it, and false
         * to let the WebView load it. The order matters: app links first, then the fixed schemes,
         * then the mode chosen by useIntentHandling.
         */
        private boolean routeUrl(WebView view, Uri uri) {

            String scheme = uri.getScheme();
            String url = uri.toString();

            // Links handled by the app itself
            if (UriChecks.isAppLink(uri)) {
                // The link counts as handled even when it fails to open. The user sees a toast
                // instead of the WebView loading it.
                if (!IntentHelper.openAppLink(Website685930.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            // Check for DIAL
            if("tel".equals(scheme)) {
                // The number is normalized by UriChecks and transformed by IntentBuilder, then
                // opened with ACTION_DIAL, which shows it in the dialer without placing the call.
                launchIntentWithFallback(Intent.ACTION_DIAL, IntentBuilder.transformUri(UriChecks.normalizeTelUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            // Check for SMS
            if (useIntentHandling == false && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // The launch result is ignored. The link is consumed whether or not an SMS app
                // opened.
                launchUriIntent(IntentBuilder.transformUri(uri, 5432), scheme);
                return true;
            }

            // Check for EMAIL
            if("mailto".equals(scheme)) {
                // The mailto, geo, market and vnd.youtube branches all use
                // launchIntentWithFallback, each with its own message for when no app can take the
                // URI.
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.transformUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            // Check for maps
            if("geo".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.transformUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            // Check for market specific URL
            if("market".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.transformUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            // Check for YouTube
            if("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.transformUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // Intent-handling mode: web URIs still load in the WebView, and any other URI is
            // converted and handed to an outside app.
            if (useIntentHandling) {
                // Try to hand the URL to another app; on failure show an error message

                Uri externalUri = null;
                String externalUrl = null;

                try {
                    // Checked inside the try, so web pages return false here and stay in the
                    // WebView even in this mode.
                    if (UriChecks.isWebUri(uri)) {
                        // The URI has not been handled
                        lastUrl = url;

                        // Tell Webview to handle the URI
                        return false;
                    }

                    // Create a workable uri
                    externalUri = IntentBuilder.toExternalUri(uri);
                    externalUrl = externalUri.toString();

                    // Create an intent
                    try {
                        // A missing handler only shows a toast. The URI still counts as handled
                        // below.
                        IntentHelper.openUrl(view.getContext(), externalUrl);
                    } catch (ActivityNotFoundException e) {
                        // Warn the user that we can't open the URL
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    // Tell webview that the URI has already been handled
                    lastUrl = externalUrl;
                    return true;
                } catch (Exception e) {
                    // Fall through to the error message below
                }

                // Reached only when something in the try threw. The message names the web URI as
                // formatted display text, or the converted URI if conversion succeeded (which also
                // becomes lastUrl), or else the original URI. All three outcomes consume the URI.
                if (UriChecks.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatDisplayText(UriChecks.getDisplayText(uri))), Toast.LENGTH_SHORT).show();
                } else if (externalUri != null) {
                    // Warn the user that we couldn't open the converted URL
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayText(externalUri)), Toast.LENGTH_SHORT).show();
                    // Tell webview that the URI has already been handled
                    lastUrl = externalUrl;
                    return true;
                } else {
                    // Warn the user that we couldn't open the URL
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
                }

                // Tell webview that the URI has already been handled
                lastUrl = url;
                return true;
            } else {

                // Let the WebView handle its own asset URL
                if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                }

                // Load last loaded page because the back button should have been pressed
                if ("about:blank".equalsIgnoreCase(url)) {

                    // Replays the last routed URI. For example, after "tel:123" a following
                    // about:blank opens the dialer again and the WebView stays on its page. Any
                    // other last URL is loaded in place of the blank page.
                    Uri lastUri = Uri.parse(lastUrl);
                    boolean isRoutedScheme = false;

                    if (lastUri != null) {
                        String s = lastUri.getScheme();

                        isRoutedScheme = "mivorio".equals(s) || "tel".equals(s) || "mailto".equals(s) || "geo".equals(s) || "market".equals(s) || "vnd.youtube".equals(s) || "sms".equals(s) || "smsto".equals(s);
                    }

                    if (isRoutedScheme) {
                        // Execute code for scheme
                        routeUrl(view, lastUri);
                        return true;
                    }

                    view.loadUrl(lastUrl);
                    return true;
                }

                // An ordinary page: remembered as the URL to return to if about:blank follows,
                // then loaded by the WebView.
                lastUrl = url;
                return false;
            }


        }

		/**
		 * Sets lastUrl before the attempt, so an about:blank replay repeats the SMS launch even if
		 * this one fails. Any exception from building or starting the intent shows a toast and
		 * returns false.
		 */
		private boolean launchUriIntent(Uri uri, String scheme) {

            lastUrl = uri.toString();

            // Open this SMS in the native app
            try {
                Intent i = IntentHelper.createSmsIntent(uri, scheme);
                startActivity(i);
                return true;

            } catch (Exception e) {
                // Show message that an intent could not be found
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }


/**
 * Starts an intent with the given action and URI, and records the URI as lastUrl first. On any
 * failure it shows the error string resource, unless the id is 0, which suppresses the toast, and
 * then returns false.
 */
private boolean launchIntentWithFallback(String action, Uri uri, int error) {

                lastUrl = uri.toString();

            try {
                    Intent i = new Intent(action, uri);
                    startActivity(i);
                    return true;

            } catch (Exception e) {
                    if (error != 0) {
                        // Show message that an intent could not be found
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                    }
                    return false;
                }

    }


	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view,String url) {

	                // No requests are intercepted. Every resource loads normally.
	                return super.shouldInterceptRequest(view, url);
        
	    }


	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// Sets the shared loading flag so a menu inflated during the load also expands its refresh
		// item.
		loading = true;
		startRefreshAnimation();
	}

	@Override
	public void onLoadResource(WebView view, String url) {

	}

        @Override
	public void onReceivedError(WebView view, int errorCode, String description,
                        String failingUrl) {
	}

	@Override
	public void onPageFinished(WebView view, String url) {

		// Cleared before collapsing, so a menu created after this point does not start the
		// animation.
		loading = false;

		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

               // Flushes cookies gathered during the page load to persistent storage.
               CookieSyncManager.getInstance().sync();

    }

        }

    /**
     * Read once in onCreate and again by each geolocation prompt.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    /**
     * -1 means not yet resolved. onCreate fills it from NavigationResolver.
     */
    int navigationIndex = -1;

    private  int pendingIndex = -1;

    /**
     * Chooses between the two routing modes in routeUrl, and also decides whether sms links get
     * their dedicated branch.
     */
    private boolean useIntentHandling = false;

    /**
     * Shared by onPageStarted, onPageFinished and onCreateOptionsMenu to keep the refresh item in
     * step with page loads.
     */
    private  boolean loading = false;

    /**
     * Pending geolocation answer: set when a prompt needs the user's input, cleared once
     * onRequestPermissionsResult delivers it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentNavigationHelper activityHelper = new MivorioActivity.ParentNavigationHelper();
}
