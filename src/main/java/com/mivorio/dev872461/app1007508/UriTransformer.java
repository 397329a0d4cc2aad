package com.mivorio.dev872461.app1007508;

import android.net.Uri;

/**
 * Prepares a link's uri for the app that opens it. The web screen tags each call with a number
 * whose meaning nothing in the app tells, so the uri is handed on as it is.
 */
final class UriTransformer {
    private UriTransformer() {
    }

    static Uri apply(Uri uri, int code) {
        return uri;
    }

    /**
     * The uri an outside app opens for a link of an unknown scheme: the uri itself.
     */
    static Uri resolve(Uri uri) {
        return uri;
    }
}
