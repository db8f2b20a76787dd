/*
 * Static helpers that read values from a context's theme. They resolve an attribute to a resource
 * id, read a colour attribute through a styled-attribute array, blend a colour halfway with the
 * secondary text colour, and wrap a context in another theme.
 */
package com.dalnelio.jjmht;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from a context's theme.
 */
public final class ThemeHelper {
    private ThemeHelper() {
    }

    /** The resource an attribute of the theme points at, or 0. */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Resolving with resolveRefs true follows references to the final value. An attribute the
        // theme lacks gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * Colours read later through the returned context come from themeId laid over the base
     * context.
     */
    public static Context getThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The theme's primary text colour. */
    public static int getPrimaryColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    /** The colour halfway between the given one and the theme's secondary text colour. */
    public static int blendColor(Context context, int color) {
        // A ratio of 0.5 weights both colours equally per channel, so opaque black blended with
        // opaque white gives a mid grey.
        return ColorUtils.blendARGB(color, getColor(context, android.R.attr.textColorSecondary), 0.5f);
    }

    static int getColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        // Gives 0, a fully transparent colour, when the theme does not define the attribute.
        int color = a.getColor(0, 0);
        // The colour is read before recycle, since the array must not be used after it goes back
        // to the pool.
        a.recycle();
        return color;
    }
}
