package com.mivorio.dev455392.app963495;

import android.net.Uri;

import java.net.URI;

// Makes the data Uri of the intents that open links in other apps.
// The int arguments are taken as the callers give them; nothing here reads them.
public class UriIntentFactory {

    public static Uri toActionUri(Uri uri, int code) {
        return uri.normalizeScheme();
    }

    // A phone number as a tel: Uri for the dialer.
    public static Uri toActionUri(String number, int code) {
        return Uri.fromParts("tel", number, null);
    }

    // Throws IllegalArgumentException when the link is not a valid URI.
    public static Uri resolveUri(Uri uri) {
        return Uri.parse(URI.create(uri.toString()).normalize().toString());
    }
}
