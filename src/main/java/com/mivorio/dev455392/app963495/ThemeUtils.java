package com.mivorio.dev455392.app963495;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

// Reads colours and resources from the current theme.
public class ThemeUtils {

    // The resource id an attribute names in the theme, or 0 when it names none.
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    // The colour of the icons drawn on the theme's toolbar.
    public static int getIconColor(Context context) {
        return getAttrColor(context, R.attr.colorControlNormal);
    }

    public static int getAccentColor(Context context, int fallback) {
        return getAttrColor(context, R.attr.colorAccent, fallback);
    }

    public static int getAttrColor(Context context, int attr) {
        return getAttrColor(context, attr, 0);
    }

    private static int getAttrColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
