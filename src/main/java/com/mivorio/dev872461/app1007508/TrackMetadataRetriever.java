package com.mivorio.dev872461.app1007508;

/**
 * Names the callbacks of a track metadata lookup.
 */
final class TrackMetadataRetriever {
    private TrackMetadataRetriever() {
    }

    interface Listener {
        void onMetadata(TrackMetadata metadata);

        /**
         * A status of the lookup with its message; -1 and -3 are failures.
         */
        void onStatus(String message, int status);
    }
}
