package com.mivorio.dev455392.app963495;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

// Hands links that the page does not load itself to other apps.
public class IntentLauncher {

    // Throws ActivityNotFoundException when no app opens the URL.
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    // Starts the app an intent: URI names; false when the URI is bad or no app takes it.
    public static boolean tryLaunch(Activity activity, Uri uri) {
        try {
            Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
            activity.startActivity(intent);
            return true;
        } catch (URISyntaxException e) {
            return false;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    // The intent that sends a message to an sms: or smsto: address.
    public static Intent buildIntent(Uri data, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, data);
    }
}
