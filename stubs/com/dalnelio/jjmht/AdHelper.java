package com.dalnelio.jjmht;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: shows no ad.
 */
public final class AdHelper {
    private AdHelper() {
    }

    public static void showAd(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }
}
