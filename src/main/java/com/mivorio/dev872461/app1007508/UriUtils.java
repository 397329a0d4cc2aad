package com.mivorio.dev872461.app1007508;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Kinds of links and their names as toasts show them.
 */
final class UriUtils {
    static final String APP_SCHEME = "mivorio";

    private UriUtils() {
    }

    /**
     * A link to a screen of this app: mivorio://ScreenName.
     */
    static boolean isAppLink(Uri uri) {
        return uri != null && APP_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    static boolean isWebUri(Uri uri) {
        String scheme = uri != null ? uri.getScheme() : null;
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * The host and path of a hierarchical uri, else the whole of it.
     */
    static String getDisplayName(Uri uri) {
        if (uri.isHierarchical() && !TextUtils.isEmpty(uri.getHost())) {
            String path = uri.getPath();
            return uri.getHost() + (path != null && !"/".equals(path) ? path : "");
        }
        return uri.toString();
    }

    /**
     * Shortens a long name for a toast.
     */
    static String formatForDisplay(String name) {
        return name.length() > 60 ? name.substring(0, 57) + "..." : name;
    }

    /**
     * A tel: uri holding only the number's dialable characters.
     */
    static Uri toTelUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        return Uri.fromParts("tel", number != null ? number.replaceAll("[^0-9+*#,;pPwW]", "") : "", null);
    }
}
