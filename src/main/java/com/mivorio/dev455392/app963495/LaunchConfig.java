package com.mivorio.dev455392.app963495;

import android.content.Context;

// Settings the app is launched with.
public class LaunchConfig {

    public static int getDefaultColor(Context context) {
        return ThemeUtils.getAttrColor(context, R.attr.colorPrimary);
    }

    // The app's label; the colour changes nothing in the plain-text name.
    public static String getAppName(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    // 0: the one ad mode, the content ad (served by the stand-in AdManager).
    public static int getAdMode(Context context) {
        return 0;
    }
}
