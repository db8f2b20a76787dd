/*
 * Static fallbacks read from the theme attributes and string resources of the given context; the
 * private constructor keeps the class from being instantiated.
 */
package com.dalnelio.jjmht;

import android.content.Context;

/**
 * Defaults the app falls back on.
 */
public final class AppDefaults {
    private AppDefaults() {
    }

    /** The theme's accent colour. */
    public static int getDefaultAccent(Context context) {
        return ThemeHelper.getColor(context, R.attr.colorAccent);
    }

    /** The app's name, shared when nothing is playing. */
    public static String getDefaultName(Context context, int accentColor) {
        return context.getString(R.string.app_name);
    }
}
