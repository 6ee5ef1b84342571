package com.bravenix.pop.rezare;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it loads no ad, so the content ad
 * area stays empty and hidden.
 */
final class AdHelper {

    private AdHelper() {
    }

    static void loadContentAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    static void refresh() {
    }
}
