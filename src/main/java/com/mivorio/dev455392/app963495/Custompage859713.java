/*
 * Hosts one web page in a WebView, loading a bundled asset page named by the launching intent, a
 * page restored from saved state, or a default URL from resources. The inner WebViewClient decides
 * for each navigation whether the WebView loads a link itself or hands it to another app. It
 * tracks the current and last-handled URLs so refresh, retry and blank-page recovery can reload
 * them. A load error on the current page swaps in a blank page and offers a retry dialog. The
 * inner WebChromeClient grows storage quota and routes geolocation prompts through a runtime
 * permission request, whose answer arrives in onRequestPermissionsResult through the pending
 * callback and origin fields.
 */
package com.mivorio.dev455392.app963495;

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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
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
 * Activity showing one configurable web page; its pause and resume callbacks keep the WebView and
 * cookie syncing in step with the activity.
 */
public class Custompage859713 extends MivorioActivity {
	/**
	 * Both location permissions are requested together with request code 1, and
	 * onRequestPermissionsResult grants the page location only if every entry comes back granted.
	 */
	private static String[] locationPermissions = {
		"android.permission.ACCESS_FINE_LOCATION",
		"android.permission.ACCESS_COARSE_LOCATION"
	};

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * queries it with the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage859713_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}

	WebView webView;
	MenuItem refreshItem;
	/**
	 * Last non-blank URL reported by onPageStarted; refresh and the retry dialog reload it, and
	 * error handling compares against it to tell the main page from its subresources.
	 */
	private String currentUrl;
	/**
	 * -1 marks "not loaded yet"; onCreate fills it from LaunchConfig only while it still holds -1.
	 */
	int adMode = -1;

	private int retryCount = -1;

	/**
	 * While true, handleUrlOverride returns from inside its intent-handling block, so the sms
	 * branch and the asset and blank-page cases after that block run only when this is false.
	 */
	private boolean useIntentHandling = true;

	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu created mid-load still shows
	 * the spinner.
	 */
	private boolean pageLoading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and whether geolocation prompts can
	 * be granted at all.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomControlsEnabled = true;
	/**
	 * Held between a geolocation prompt and the permission result; both fields are cleared once
	 * the callback is answered.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	// Calls a no-argument WebView method by name, if it exists
	private void invokeWebViewMethod(final String methodName) {
		if (webView != null) {
			try {
				// getMethod finds only public methods and a missing one is ignored, so where the
				// method does not exist the call does nothing.
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException ignored) {
			} catch (IllegalAccessException ignored) {
			} catch (InvocationTargetException ignored) {
			}
		}
	}

	// Checks that a file URL stays inside the app's asset folder
	private static boolean isWithinAssetFolder(final String url) {
		Uri uri = Uri.parse(url);
		String path = uri.getPath();
		if (!"file".equals(uri.getScheme()) || path == null || path.contains("\\")
				|| !path.startsWith("/android_asset/")) {
			return false;
		}
		// Uri.parse does not normalize the path, so a navigation extra such as "/../x" keeps a
		// ".." segment here and is refused.
		for (String segment : uri.getPathSegments()) {
			if ("..".equals(segment) || ".".equals(segment)) {
				return false;
			}
		}
		return true;
	}

	protected final void animateRefreshItem() {
		if (refreshItem != null) {
			// The ProgressBar action view is the loading indicator; onPageFinished restores the
			// normal icon by setting the action view back to null.
			refreshItem.setActionView(new android.widget.ProgressBar(this));
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the content ad into the same layout that onCreate fills.
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.Placement.CONTENT);
	}

	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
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
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onCreate(final Bundle icicle) {
		super.onCreate(icicle);
		if (adMode == -1) {adMode = LaunchConfig.getAdMode(this);}

		setToolbarTitle(R.string.Custompage859713_activity_title);

		// CookieSyncManager must exist before onPause and onResume call getInstance on it, so it
		// is created before any page loads.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		// Both clients are installed before the first loadUrl so the initial navigation already
		// passes through them.
		webView.setWebChromeClient(new CustomWebChromeClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new CustomWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);

		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// Database storage goes under the app's own data directory, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Compatibility mode lets an HTTPS page load some HTTP content, and third-party
			// cookies are allowed for embedded content; both APIs need Lollipop.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// One flag turns pinch zoom, overview fitting and wide viewport on or off together, while
		// the on-screen zoom buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(zoomControlsEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomControlsEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomControlsEnabled);
		webView.getSettings().setUseWideViewPort(zoomControlsEnabled);

		webView.setDownloadListener(new DownloadListener() {
		    public void onDownloadStart(String url, String userAgent,
		                                String contentDisposition, String mimetype,
		                                long contentLength) {
		        // Downloads go to any app that can view the URL with its reported MIME type; if
		        // none exists, the URL is opened through IntentLauncher instead.
		        Intent i = new Intent(Intent.ACTION_VIEW);
		        i.setDataAndType(Uri.parse(url), mimetype);
		        try {
		        	startActivity(i);
		        } catch (ActivityNotFoundException e) {
		        	IntentLauncher.openUrl(webView.getContext(), url);
		        }
		    }
		});

		// Load default Webview content or the specified activity content if provided
		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			navigationPage = intent.getStringExtra("com.mivorio.dev455392.app963495.NAVIGATION_PAGE");
		}

		// A non-empty extra is appended to the asset base with no separator, so it must start with
		// "/" to name a file inside the Custompage859713 folder; a path failing the asset check
		// loads the default page instead.
		if (navigationPage != null && !navigationPage.equals("")) {
			String baseUrl = "file:///android_asset/Custompage859713";
			String fullUrl = baseUrl + navigationPage;
			if (isWithinAssetFolder(fullUrl)) {
				webView.loadUrl(fullUrl);
			} else {
				webView.loadUrl(getString(R.string.Custompage859713_webview_content));
			}
		} else {
			// Without a navigation extra, saved WebView state wins over the default URL, so
			// rotation keeps the page and its history.
			if (icicle != null)
				webView.restoreState(icicle);
			else
				webView.loadUrl(getString(R.string.Custompage859713_webview_content));
		}
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.Placement.CONTENT);
	}

	protected void onStop() {
		super.onStop();
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		refreshItem = menu.findItem(R.id.refresh);
		// The menu may be created after loading began, so the spinner state is applied again here.
		if (pageLoading) {
			animateRefreshItem();
		}
		return super.onCreateOptionsMenu(menu);
	}

	public void onSaveInstanceState(Bundle outState) {
		// Only the WebView's own state is written; onCreate reads it back with restoreState when
		// no navigation extra is given.
		webView.saveState(outState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first and leaves the activity only when there is no
		// earlier page.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.refresh) {
			if (webView != null) {
				// currentUrl is preferred over reload because after a load error the WebView shows
				// about:blank, and reloading that would not retry the failed page.
				if (currentUrl != null)
					webView.loadUrl(currentUrl);
				else
					webView.reload();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing the WebView with the activity halts its page work; cookie syncing stops too and
		// restarts in onResume.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

    private final class CustomWebViewClient extends WebViewClient {
		/**
		 * Last URL this client handled or launched; when a navigation to about:blank arrives, it
		 * is replayed or reloaded from here.
		 */
		String lastLoadedUrl = "";

		@Override
        public void onPageFinished (WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null){
				refreshItem.setActionView(null);
			}
			// Flushes cookies set by the finished page to storage.
			CookieSyncManager.getInstance().sync();
			// The error path swaps in about:blank, and clearing history once it finishes keeps
			// Back from stepping into the blank page or the failed one.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
        }

        @Override
        public void onPageStarted(WebView view, String url,  Bitmap favicon) {
        	// Skipping about:blank keeps currentUrl on the failed page so refresh and retry reload
        	// it.
        	if (!url.equals("about:blank"))
            	currentUrl = url;
        	pageLoading = true;
        	animateRefreshItem();
        }

		@SuppressWarnings("deprecation")
        @Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Pre-Nougat error callback; both overloads pass the failing URL to
			// showNoConnectionDialog, which acts only when that URL is the current page.
			showNoConnectionDialog(view, failingUrl);
		}

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(final WebView view, WebResourceRequest req, WebResourceError rerr) {
            rerr.getErrorCode();
            showNoConnectionDialog(view, req.getUrl().toString());
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
        	// Both shouldOverrideUrlLoading overloads funnel into handleUrlOverride; true means
        	// the link was handled here and the WebView stays put, false lets the WebView load it.
        	return handleUrlOverride(view, request.getUrl());
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String urlString) {
        	// A null or empty URL is consumed without navigating.
        	if (urlString == null || urlString.equals(""))
        	{
        		lastLoadedUrl = urlString;
        		return true;
        	}
            return handleUrlOverride(view, Uri.parse(urlString));
        }

        @Override
        public void onLoadResource(WebView view, final String url) {
            // ignore resource loads
        }

        @Override
        public WebResourceResponse shouldInterceptRequest (WebView view, String url) {
            // Defers to the default behaviour
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Checks run in a fixed order: intent URIs, then tel, sms, mailto, geo, market and
         * vnd.youtube, each launched outside the WebView; then the intent-handling block; and only
         * when that block is disabled, the asset and blank-page cases.
         */
        private boolean handleUrlOverride(final WebView view, Uri uri) {
        	String scheme = uri.getScheme();
        	String urlString = uri.toString();

        	if (UrlSchemeHelper.isIntentUri(uri)) {
				// If no app accepts the intent URI, a toast names its host; the link is consumed
				// either way.
				if (!IntentLauncher.tryLaunch(Custompage859713.this, uri)) {
					Toast t = Toast.makeText(
						Custompage859713.this.getApplicationContext()
						, getString(R.string.failed_to_open_url, UrlSchemeHelper.getDisplayHost(uri))
						, Toast.LENGTH_SHORT
					);
					t.show();
				}

				lastLoadedUrl = uri.toString();
				return true;
        	}

        	if ("tel".equals(scheme)) {
            	// Phone links open the dialer rather than calling directly; the URI is rebuilt
            	// from the scheme-specific part through UriIntentFactory.
            	launchActionIntent(Intent.ACTION_DIAL, UriIntentFactory.toActionUri(UrlSchemeHelper.getSchemeSpecificPart(uri), 5432), R.string.dialer_not_available);
            	return true;
        	}
        	if (!useIntentHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        		launchUriIntent(UriIntentFactory.toActionUri(uri, 5432), scheme);
            	return true;
        	}
        	if ("mailto".equals(scheme)) {
        		launchActionIntent(Intent.ACTION_VIEW, UriIntentFactory.toActionUri(uri, 5418), R.string.no_email_clients_configured);
            	return true;
        	}
        	if ("geo".equals(scheme)) {
        		launchActionIntent(Intent.ACTION_VIEW, UriIntentFactory.toActionUri(uri, 5418), R.string.no_app_found_to_open_map_location);
            	return true;
        	}
        	if ("market".equals(scheme)) {
            	launchActionIntent(Intent.ACTION_VIEW, UriIntentFactory.toActionUri(uri, 5432), R.string.no_app_found_to_open_market_link);
            	return true;
        	}
        	if ("vnd.youtube".equals(scheme)) {
            	launchActionIntent(Intent.ACTION_VIEW, UriIntentFactory.toActionUri(uri, 5383), R.string.no_app_found_to_open_url);
            	return true;
        	}
        	if (useIntentHandling) {
        		String newUrl = null;
        		Uri resolved = null;
        		try {
        			// Schemes the WebView supports load in place; anything else is resolved to a
        			// new URI and handed to another app.
        			if (UrlSchemeHelper.isSupportedScheme(uri)) {
        				// Let the WebView load it
        				lastLoadedUrl = urlString;
        				return false;
        			}

        			resolved = UriIntentFactory.resolveUri(uri);
        			newUrl = resolved.toString();

        			try {
        				// ActivityNotFoundException is caught here so a missing app gets its own
        				// toast; any other exception in this try falls to the outer catch.
        				IntentLauncher.openUrl(view.getContext(), newUrl);
        			} catch (ActivityNotFoundException ex) {
        				Toast t = Toast.makeText(
        				   Custompage859713.this.getApplicationContext()
        				   , R.string.no_app_found_to_open_url
        				   , Toast.LENGTH_SHORT
        				);
        				t.show();
        			}

        			lastLoadedUrl = newUrl;
        			return true;
        		} catch (Exception e) {
        		}

        		// Reached only when the try above threw; the toast depends on how far it got: a
        		// supported scheme, a URI that had already been resolved, or neither.
        		if (UrlSchemeHelper.isSupportedScheme(uri)) {
        			Toast t = Toast.makeText(
        					Custompage859713.this.getApplicationContext()
        					, getString(R.string.failed_to_open_url, UrlSchemeHelper.encodeForDisplay(UrlSchemeHelper.getDisplayHost(uri)))
        					, Toast.LENGTH_SHORT
        			);
        			t.show();
        			lastLoadedUrl = urlString;
        			return true;
        		}

        		// resolved is non-null only if resolveUri succeeded before the failure, so the
        		// resolved host is shown instead of the original.
        		if (resolved != null) {
        			Toast t = Toast.makeText(
        					Custompage859713.this.getApplicationContext()
        					, getString(R.string.failed_to_open_url, UrlSchemeHelper.getDisplayHost(resolved))
        					, Toast.LENGTH_SHORT
        			);
        			t.show();
        			lastLoadedUrl = newUrl;
        			return true;
        		}

        		Toast t = Toast.makeText(
        				Custompage859713.this.getApplicationContext()
        				, getString(R.string.failed_to_open_url, UrlSchemeHelper.getDisplayHost(uri))
        				, Toast.LENGTH_SHORT
        		);
        		t.show();
        		lastLoadedUrl = urlString;
        		return true;
        	}

        	if ("file:///android_asset/webkit/".equals(urlString)) {
        		return false;
        	}
        	// A navigation to about:blank replays lastLoadedUrl: schemes handled above are
        	// dispatched again through this method, anything else is reloaded in the WebView. For
        	// example, after a mailto link lastLoadedUrl holds that mailto URI, so a following
        	// about:blank reopens the email app rather than showing a blank page.
        	if ("about:blank".equalsIgnoreCase(urlString)) {
        		uri = Uri.parse(lastLoadedUrl);

        		boolean hasHandler = false;
        		if (uri != null) {
        			String lastScheme = uri.getScheme();
        			hasHandler = "mivorio".equals(lastScheme)
        					|| "tel".equals(lastScheme)
        					|| "mailto".equals(lastScheme)
        					|| "geo".equals(lastScheme)
        					|| "market".equals(lastScheme)
        					|| "vnd.youtube".equals(lastScheme)
        					|| "sms".equals(lastScheme)
        					|| "smsto".equals(lastScheme);
        		}

        		if (hasHandler) {
        			handleUrlOverride(view, uri);
        			return true;
        		}
        		view.loadUrl(lastLoadedUrl);
        		return true;
        	}
        	lastLoadedUrl = urlString;
        	return false;
        }

        private boolean launchUriIntent(Uri data, String scheme) {
        	// Recorded before launching so a later about:blank navigation can replay this URI even
        	// if the launch fails.
        	lastLoadedUrl = data.toString();
        	try {
        		Intent intent = IntentLauncher.buildIntent(data, scheme);
        		startActivity(intent);
        		return true;
        	} catch (Exception e) {
        		Toast t = Toast.makeText(
        		Custompage859713.this.getApplicationContext()
        		                    , R.string.no_app_found_to_open_url
        		                    , Toast.LENGTH_SHORT);
        		t.show();
        		return false;
        	}
        }

        private boolean launchActionIntent(String action, Uri data, int errorMessage) {
        	// Same ordering as launchUriIntent; an errorMessage of 0 suppresses the toast, and a
        	// failed launch returns false while callers still report the link as handled.
        	lastLoadedUrl = data.toString();
        	try {
				Intent intent = new Intent(action, data);
        		startActivity(intent);
				return true;
        	} catch (Exception e) {
        		if (errorMessage != 0) {
        			Toast t = Toast.makeText(Custompage859713.this.getApplicationContext(), errorMessage, Toast.LENGTH_SHORT);
        			t.show();
        		}
				return false;
        	}
        }

        private void showNoConnectionDialog(final WebView view, final String failingUrl) {
    		// Only show dialog for failure on main frame page
    		if ((currentUrl != null) && currentUrl.equals(failingUrl)) {
    			// Loading about:blank hides the WebView's error page; currentUrl is unaffected
    			// because onPageStarted skips blank pages, so Retry reloads the failed URL.
    			view.loadUrl("about:blank");

    			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage859713.this);
    			builder.setTitle("No Internet connection");
    			builder.setMessage("Please check your connection and try again.");
    			builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
    					if (currentUrl != null) {
    						view.loadUrl(currentUrl);
    					}
    				}
    			});
    			// Cancel leaves the blank page showing until the user refreshes or navigates.
    			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
    					dialog.dismiss();
    				}
    			});
    			builder.create().show();
    		}
        }
    }

	private final class CustomWebChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
               // Grants twice the requested size; an estimatedSize of 5 MB gives a quota of 10 MB,
               // leaving headroom before the next quota request.
               quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // With geolocation disabled the origin is always denied; with both permissions already
            // granted it is allowed without being retained, so the page is asked about again next
            // time.
            if (Custompage859713.this.geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage859713.this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED || android.support.v4.content.ContextCompat.checkSelfPermission(Custompage859713.this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                    // The callback and origin are kept on the activity because the answer arrives
                    // later, from onRequestPermissionsResult or from the dialog below.
                    Custompage859713.this.pendingGeoCallback = callback;
                    Custompage859713.this.pendingGeoOrigin = origin;
                    // When Android suggests a rationale, an explanation dialog comes before the
                    // request; OK requests both permissions, while Cancel or dismissing the dialog
                    // denies the origin.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage859713.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Custompage859713.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                        String message = Custompage859713.this.getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener pendingGeoButtonListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage859713.this, Custompage859713.locationPermissions, 1);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Custompage859713.this.pendingGeoCallback.invoke(Custompage859713.this.pendingGeoOrigin, false, false);
                                        return;
                                    default:
                                        return;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener pendingGeoCancelListener = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Custompage859713.this.pendingGeoCallback.invoke(Custompage859713.this.pendingGeoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Custompage859713.this).setMessage(message).setPositiveButton(android.R.string.ok, pendingGeoButtonListener).setNegativeButton(android.R.string.cancel, pendingGeoButtonListener).setOnCancelListener(pendingGeoCancelListener).create().show();
                        return;
                    }
                    ActivityCompat.requestPermissions(Custompage859713.this, locationPermissions, 1);
                    return;
                }
                callback.invoke(origin, true, false);
                return;
            }
            callback.invoke(origin, false, false);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Answers only a request with code 1 that still has a pending callback and origin;
        // everything else goes to the superclass.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            // Granted only when the result array is non-empty and every entry is granted; for
            // example [GRANTED, DENIED] gives false, and an empty array from an interrupted
            // request also gives false.
            boolean granted = grantResults.length > 0;
            if (grantResults.length > 0) {
                int i = 0;
                while (true) {
                    if (i < grantResults.length) {
                        if (!(grantResults[i] == PackageManager.PERMISSION_GRANTED)) {
                            granted = false;
                            break;
                        }
                        i++;
                    }else{break;}
                }
            }
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            // Clearing both fields keeps a second result from answering the same callback twice.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
