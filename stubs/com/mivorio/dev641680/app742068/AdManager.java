package com.mivorio.dev641680.app742068;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service that showed a banner in each screen's contentAdLayout. No ad SDK is
 * part of this build: loadAd loads nothing and leaves the banner area empty, refresh does nothing.
 */
public class AdManager {

    public static void loadAd(Activity activity, LinearLayout bannerLayout) {
    }

    public static void refresh() {
    }
}
