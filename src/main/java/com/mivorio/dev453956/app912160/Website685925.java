/*
 * Shows a web page in a toolbar activity, loading a bundled asset page named by an intent extra, a
 * saved WebView state, or a URL from string resources. The inner WebViewClient routes every
 * navigation through handleUrl: app links and tel, sms, mailto, geo, market and vnd.youtube URIs
 * start outside activities, while ordinary pages load in the view. It also keeps the last URL so
 * an about:blank navigation can replay it. The chrome client sizes storage quotas and answers
 * geolocation prompts, parking the callback and origin in fields until onRequestPermissionsResult
 * consumes them under request code 1. onPageStarted and onPageFinished set pageLoading and expand
 * or collapse the refresh item's action view as a loading indicator.
 */
package com.mivorio.dev453956.app912160;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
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

public class Website685925 extends MivorioActivity {

	int navigationIndex = -1;
	private int currentPosition = -1;
	/**
	 * Static, so one helper is shared by every instance; isParentReachable queries it with the key
	 * "material".
	 */
	private static MivorioActivity.ParentNavigationHelper parentChecker = new MivorioActivity.ParentNavigationHelper();

	/**
	 * When false, sms and smsto URIs go through openExternalIntent and unmatched URLs take the
	 * default branch of handleUrl. When true, the sms branch is skipped and unmatched non-web URIs
	 * are converted with IntentBuilder.toExternalUri.
	 */
	private boolean useCustomUrlHandling = false;

	/**
	 * Set in onPageStarted and cleared in onPageFinished, so onCreateOptionsMenu can still show
	 * the indicator if the menu is built after loading began.
	 */
	private boolean pageLoading = false;

	/**
	 * Passed to requestPermissions with code 1, the code onRequestPermissionsResult checks for; it
	 * matches the two permissions tested in onGeolocationPermissionsShowPrompt.
	 */
	private static String[] locationPermissionNames = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	/**
	 * Gates both the WebView geolocation setting in onCreate and the prompt handler; while false,
	 * every site request is denied without asking.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One switch drives built-in zoom, zoom support, overview mode and wide viewport together.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Non-null only while a permission request or rationale dialog is pending;
	 * onRequestPermissionsResult answers the site through it and then clears it.
	 */
	private GeolocationPermissions.Callback geolocationCallback = null;
	private String geolocationOrigin = null;

	/**
	 * Stays null until onCreateOptionsMenu runs, so every use checks for null first.
	 */
	MenuItem refreshItem;

	WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// -1 marks the navigation index as unresolved. Only then is it resolved.
		if (navigationIndex == -1) {
			navigationIndex = NavigationResolver.resolveNavigationIndex(this);
		}

		setToolbarTitle(R.string.Website685925_activity_title);

		// The sync manager must exist before CookieSyncManager.getInstance() is called in
		// onResume, onPause and onPageFinished.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new GeoChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new UrlHandlingWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed-content mode and third-party cookie acceptance are only available from Lollipop
		// on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// The following line stops the zoom controls from showing on supported platforms
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is handed to any activity that can view the URL with the server's MIME type.
		// If none exists, it falls back to IntentHelper.openUrl with the URL alone.
		webView.setDownloadListener(new DownloadListener() {
			@Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                	Context context = webView.getContext();
                    IntentHelper.openUrl(context, url);
                }
			}
		});

		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			navigationPage = intent.getStringExtra("com.mivorio.dev453956.app912160.NAVIGATION_PAGE");
		}
		if ((navigationPage == null) || (navigationPage.equals(""))) {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Website685925_webview_content));
			}
		} else {
			String pageUrl = "file:///android_asset/Website685925" + navigationPage;
			webView.loadUrl(pageUrl);
		}

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// onDelayedAdLoad repeats this same load into the same layout.
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPosition.CONTENT);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Expanding the refresh item's action view serves as the loading indicator; before the menu
	 * exists this does nothing.
	 */
	protected final void showLoadingIndicator() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
    public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPosition.CONTENT);
	}

	/**
	 * Looks up a public no-argument WebView method by name through reflection and calls it. A
	 * missing method or a failing call is swallowed, so the lifecycle hooks below become no-ops
	 * instead of crashing.
	 */
	private void invokeWebViewMethod(String name) {
		try {
			if (webView != null) {
				Method m = WebView.class.getMethod(name);
				m.invoke(webView);
			}
		} catch (NoSuchMethodException e) {
			// ignore
		} catch (IllegalAccessException e) {
			// ignore
		} catch (InvocationTargetException e) {
			// ignore
		}
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through the WebView's history. Only when there is nothing to go back to
		// does the key reach the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		// Pairs with startSync in onResume, so cookies are synced only while the activity is in
		// the foreground.
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1 with a pending callback and origin is handled here; anything else
		// goes to the base class.
		if (requestCode != 1 || geolocationCallback == null || geolocationOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		// Geolocation is allowed only if every requested permission was granted
		boolean granted = grantResults.length > 0;
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				granted = false;
				break;
			}
		}

		// The last argument false asks the WebView not to remember the decision. Clearing both
		// fields afterwards means a later result for code 1 falls through to the base class.
		geolocationCallback.invoke(geolocationOrigin, granted, false);
		geolocationCallback = null;
		geolocationOrigin = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onCreate, which uses it only when no navigation page extra is
		// present.
		webView.saveState(outState);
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
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			// Consumes the event even when there is no WebView to reload.
			case R.id.refresh: {
				if (webView != null) {
					webView.reload();
				}
				return true;
			}

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// Cached for the page callbacks; if a load is already under way, the indicator is shown
		// right away.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			showLoadingIndicator();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website685925_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected void setContentView() {

		setContentView(R.layout.webview_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private final class GeoChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url,
					String databaseIdentifier,
					long currentQuota,
					long estimatedSize,
					long totalUsedQuota,
					WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; for example, an estimate of 5 MB becomes a 10 MB
			// quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

			if (!geolocationEnabled) {
				// Geolocation is disabled. Don't show the prompt.
				callback.invoke(origin, false, false);
				return;
			}

			// Both permissions must already be held to answer the site without asking.
			final boolean hasPermission =
					(ContextCompat.checkSelfPermission(Website685925.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
					(ContextCompat.checkSelfPermission(Website685925.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);

			if (hasPermission) {
				// We already have the required permissions. We can proceed.
				callback.invoke(origin, true, false);
				return;
			}

			// Stored before any request or dialog, so the permission result or a dialog button can
			// answer the site later.
			geolocationCallback = callback;
			geolocationOrigin = origin;

			// Per the support library, this is true when the user denied the permission before
			// without choosing not to be asked again. In that case, explain first; otherwise
			// request directly.
			boolean showRationale =
					ActivityCompat.shouldShowRequestPermissionRationale(Website685925.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
					ActivityCompat.shouldShowRequestPermissionRationale(Website685925.this, Manifest.permission.ACCESS_COARSE_LOCATION);

			if (!showRationale) {
				ActivityCompat.requestPermissions(Website685925.this, locationPermissionNames, 1);
				return;
			}

			String text = getString(R.string.location_permission_request);

			// OK starts the system request, whose result arrives in onRequestPermissionsResult.
			// Cancel denies the site at once through the stored callback.
			DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							ActivityCompat.requestPermissions(Website685925.this, locationPermissionNames, 1);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE: {
							geolocationCallback.invoke(geolocationOrigin, false, false);
							break;
						}
					}
				}
			};

			// Dismissing the dialog with back or an outside tap also denies the site.
			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					geolocationCallback.invoke(geolocationOrigin, false, false);
				}
			};

			new android.support.v7.app.AlertDialog.Builder(Website685925.this)
					.setMessage(text)
					.setPositiveButton(android.R.string.ok, buttonListener)
					.setNegativeButton(android.R.string.cancel, buttonListener)
					.setOnCancelListener(cancelListener)
					.create()
					.show();
		}
	}

	private final class UrlHandlingWebViewClient extends WebViewClient {

		/**
		 * Holds the most recently handled or routed URL. The about:blank branch of handleUrl uses
		 * it to replay or reload the last target.
		 */
		String lastUrl = "";

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			// Just call the base implementation
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Records lastUrl before trying, so an about:blank replay can retry even after a failure.
		 * Any exception shows a toast and returns false.
		 */
		private boolean openExternalIntent(Uri data, String protocolName) {

			lastUrl = data.toString();

			try {
				Intent intent = IntentHelper.createSmsIntent(data, protocolName);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				// Failed to open the intent
			}
			Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			return false;
		}

		/**
		 * Returns true when the WebView must not load the URI itself, because it was routed
		 * elsewhere, replayed or blocked. Returns false when the view should load it. Branches are
		 * tested in order and the first match wins, so app links are checked before any scheme.
		 */
		private boolean handleUrl(WebView view, Uri uri) {

			String scheme = uri.getScheme();
			String url = uri.toString();

			boolean ok;

			if (UriChecks.isAppLink(uri)) {
				ok = IntentHelper.openAppLink(Website685925.this, uri);

				if (!ok) {
					// Failed to open custom intent
					String text = UriChecks.getDisplayText(uri);
					text = getString(R.string.failed_to_open_url, text);
					Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
				}

				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				ok = startIntentActivity("android.intent.action.DIAL", IntentBuilder.transformUri(UriChecks.normalizeTelUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!useCustomUrlHandling && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
				openExternalIntent(IntentBuilder.transformUri(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				ok = startIntentActivity("android.intent.action.VIEW", IntentBuilder.transformUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				ok = startIntentActivity("android.intent.action.VIEW", IntentBuilder.transformUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				ok = startIntentActivity("android.intent.action.VIEW", IntentBuilder.transformUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				ok = startIntentActivity("android.intent.action.VIEW", IntentBuilder.transformUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (useCustomUrlHandling) {
				// If the URL type is not recognized and custom URL handling is enabled

				Uri externalUri = null;
				String externalUrl = null;

				try {
					// Web URIs are left to the WebView.
					if (UriChecks.isWebUri(uri)) {
						// The WebView loads this URI itself.
						lastUrl = url;
						return false;
					}
					// Check if we can change it to handle it
					externalUri = IntentBuilder.toExternalUri(uri);
					externalUrl = externalUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), externalUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = externalUrl;
					return true;
				} catch (Exception e) {
					if (UriChecks.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatDisplayText(UriChecks.getDisplayText(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = url;
						return true;
					}
					if (externalUri != null) {
						// Failed to open edited
						String text = UriChecks.getDisplayText(externalUri);
						text = getString(R.string.failed_to_open_url, text);
						Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
						lastUrl = externalUrl;
						return true;
					}
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
					lastUrl = url;
					return true;
				}
			} else {
				// We are not customizing the URL handling

				if ("file:///android_asset/webkit/".equals(url)) {
					// If the URL is the special webkit one just
					// let the webview handle it.
					return false;
				}

				if ("about:blank".equalsIgnoreCase(url)) {
					// Handle the last URL again instead of showing the blank page.

					Uri lastLoadedUri = Uri.parse(lastUrl);
					boolean isRoutedScheme = false;
					if (lastLoadedUri != null) {
						String lastLoadedScheme = lastLoadedUri.getScheme();
						isRoutedScheme = false;
						if ("mivorio".equals(lastLoadedScheme)) {
							isRoutedScheme = true;
						} else if ("tel".equals(lastLoadedScheme)) {
							isRoutedScheme = true;
						} else if ("mailto".equals(lastLoadedScheme)) {
							isRoutedScheme = true;
						} else if ("geo".equals(lastLoadedScheme)) {
							isRoutedScheme = true;
						} else if ("market".equals(lastLoadedScheme)) {
							isRoutedScheme = true;
						} else if ("vnd.youtube".equals(lastLoadedScheme)) {
							isRoutedScheme = true;
						} else if ("sms".equals(lastLoadedScheme)) {
							isRoutedScheme = true;
						} else if ("smsto".equals(lastLoadedScheme)) {
							isRoutedScheme = true;
						}
					}
					if (isRoutedScheme) {
						handleUrl(view, lastLoadedUri);
					} else {
						view.loadUrl(lastUrl);
					}
					return true;
				} else {
					// Ordinary URLs are recorded and loaded by the WebView.
					lastUrl = url;
					return false;
				}
			}
		}

		/**
		 * Records lastUrl first, like openExternalIntent. An errorMsg of 0 suppresses the toast,
		 * and the result tells whether the activity started.
		 */
		private boolean startIntentActivity(String action, Uri uri, int errorMsg) {

			lastUrl = uri.toString();

			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				// Failed to start the activity
				if (errorMsg != 0) {
					Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}

		/**
		 * This overload is called from API 24 on and already carries a parsed Uri; both overloads
		 * funnel into handleUrl.
		 */
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			return handleUrl(view, uri);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// A null or empty URL is recorded as is and blocked, so it never reaches Uri.parse.
			if ((url == null) || (url.equals(""))) {
				lastUrl = url;
				return true;
			}

			Uri uri = Uri.parse(url);
			return handleUrl(view, uri);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the loading state and collapses the indicator, then flushes cookies so they
			// persist.
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}

			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Marks loading before showing the indicator, so a menu built later in the load still
			// shows it.
			pageLoading = true;
			showLoadingIndicator();
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}
	}

}
