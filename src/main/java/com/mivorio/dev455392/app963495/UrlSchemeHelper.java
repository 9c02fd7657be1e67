package com.mivorio.dev455392.app963495;

import android.net.Uri;

import java.net.IDN;

// Reads the parts of a link that the custom page routes on.
public class UrlSchemeHelper {

    public static boolean isIntentUri(Uri uri) {
        return "intent".equalsIgnoreCase(uri.getScheme());
    }

    // The schemes the WebView loads itself.
    public static boolean isSupportedScheme(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme) || "file".equalsIgnoreCase(scheme);
    }

    // The host, or the scheme-specific part of a link that has none (mailto:, tel:).
    public static String getDisplayHost(Uri uri) {
        String host = uri.getHost();
        return host != null ? host : uri.getSchemeSpecificPart();
    }

    public static String getSchemeSpecificPart(Uri uri) {
        return uri.getSchemeSpecificPart();
    }

    // Shows an international host in its ASCII form, so look-alike letters cannot pass for another host.
    public static String encodeForDisplay(String host) {
        return IDN.toASCII(host);
    }
}
