/*
 * Stand-in for the ad service's configuration (stubs/): ads are off, which is configuration 0.
 */
package com.mivorio.dev872461.app1007508;

import android.content.Context;

final class AdConfig {
    static final int ADS_OFF = 0;

    private AdConfig() {
    }

    static int get(Context context) {
        return ADS_OFF;
    }
}
