package com.mivorio.dev455392.app963495;

import android.app.Activity;
import android.widget.LinearLayout;

// Stand-in for the ad service, which is not part of this build: it shows no ad and leaves the
// content-ad layout empty.
public class AdManager {

    public static void loadAd(Activity activity, LinearLayout layout, AdSettings.Placement placement) {
    }

    public static void refresh() {
    }
}
