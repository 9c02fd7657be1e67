/*
 * Tests the web page screen under Robolectric by calling the WebViewClient that the activity
 * installed on its WebView, instead of loading real pages. setUp builds a new activity for each
 * test and keeps its client. The follow helper asserts that a URL is intercepted and returns the
 * activity intent that resulted. The tests cover the first load, the spinner in the refresh item,
 * links handed to other apps, http links kept in the page, toasts when no app can handle a link,
 * and the retry dialog after a failed load.
 */
package com.mivorio.dev455392.app963495;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CustomPageTest {
    private Custompage859713 page;
    private WebViewClient client;

    @Before
    public void setUp() {
        // setup() takes the activity through its lifecycle up to visible, so the WebView has
        // already been given its first URL.
        page = Robolectric.buildActivity(Custompage859713.class).setup().get();
        // The client is read from the shadow so tests can call its callbacks by hand; every test
        // uses this one instance.
        client = shadowOf(page.webView).getWebViewClient();
    }

    // Follows a link through the page's WebViewClient; returns the intent it started, if any.
    private Intent follow(String url) {
        // This asserts true, so a URL the WebView loads itself fails here; httpStaysInThePage
        // calls the client directly for that reason.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, url));
        // getNextStartedActivity removes the intent from the shadow's queue, so each call sees
        // only the next intent, or null if none was started.
        return shadowOf(page).getNextStartedActivity();
    }

    @Test
    public void showsTheBundledPageWithSpinnerAndRefresh() {
        String content = page.getString(R.string.Custompage859713_webview_content);
        // The string resource is itself the URL that is loaded at start.
        assertEquals(content, shadowOf(page.webView).getLastLoadedUrl());
        // onPageStarted is expected to put a progress view in the refresh item, and onPageFinished
        // is expected to remove it.
        client.onPageStarted(page.webView, content, null);
        assertNotNull(page.refreshItem.getActionView());
        client.onPageFinished(page.webView, content);
        assertNull(page.refreshItem.getActionView());

        // Loading about:blank first means the next check proves that refresh loads the bundled
        // content, not the current URL.
        page.webView.loadUrl("about:blank");
        shadowOf(page).clickMenuItem(R.id.refresh);
        assertEquals(content, shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void telOpensTheDialer() {
        Intent intent = follow("tel:+1%20555%200100");
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        // The %20 escapes are decoded in the scheme-specific part, so the dialer gets "+1 555
        // 0100".
        assertEquals("+1 555 0100", intent.getData().getSchemeSpecificPart());
    }

    @Test
    public void mailtoGeoAndMarketOpenTheirApps() {
        // Each URL must reach its app unchanged as ACTION_VIEW data.
        for (String url : new String[] {"mailto:info@example.com", "geo:0,0?q=London", "market://details?id=a.b"}) {
            Intent intent = follow(url);
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }
    }

    @Test
    public void intentLinkOpensTheAppItNames() {
        Intent intent = follow("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end");
        assertEquals("zxing://scan/", intent.getDataString());
        assertEquals("com.example.scanner", intent.getPackage());
    }

    @Test
    public void httpStaysInThePage() {
        // Returning false lets the WebView load the page itself, so no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(page.webView, "http://localhost:18765/page.html"));
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void linkWithNoAppShowsAToast() {
        // With checkActivities on, startActivity throws ActivityNotFoundException when nothing
        // resolves; the link is still claimed, but no intent is recorded.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertNull(follow("spotify:track:1"));
        assertEquals(page.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
        // Geo links get their own message, separate from the general one.
        assertNull(follow("geo:0,0?q=London"));
        assertEquals(page.getString(R.string.no_app_found_to_open_map_location), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedLoadOffersRetry() {
        String url = "http://localhost:1/missing.html";
        client.onPageStarted(page.webView, url, null);
        // This error is for a subresource whose URL differs from the page being loaded, so no
        // dialog is expected.
        client.onReceivedError(page.webView, WebViewClient.ERROR_CONNECT, "refused", "http://localhost:1/image.png");
        assertNull(ShadowDialog.getLatestDialog());

        client.onReceivedError(page.webView, WebViewClient.ERROR_CONNECT, "refused", url);
        // An error on the page's own URL replaces the page with about:blank and opens the retry
        // dialog.
        assertEquals("about:blank", shadowOf(page.webView).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs any work the click posted to the main thread before the reload is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(url, shadowOf(page.webView).getLastLoadedUrl());
    }
}
