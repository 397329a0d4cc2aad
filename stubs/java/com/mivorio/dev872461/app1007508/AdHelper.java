/*
 * Stand-in for the ad service (stubs/): no ad network is reached and no ad is shown. The ad
 * container stays empty.
 */
package com.mivorio.dev872461.app1007508;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdHelper {
    private AdHelper() {
    }

    static void load(Activity activity, LinearLayout container) {
        loadAd(activity, container, AdSettings.Placement.CONTENT);
    }

    static void loadAd(Activity activity, LinearLayout container, AdSettings.Placement placement) {
        if (container != null) {
            container.removeAllViews();
        }
    }

    static void resume() {
    }
}
