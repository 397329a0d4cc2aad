package com.mivorio.dev872461.app1007508;

import android.content.Context;

/**
 * The app's colours and name as the screens show them.
 */
final class AppColors {
    private AppColors() {
    }

    static int getAccentColor(Context context) {
        return ThemeUtils.getThemeColor(context, R.attr.colorAccent);
    }

    /**
     * The app's label; the colour is the accent of the screen asking.
     */
    static String getName(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
