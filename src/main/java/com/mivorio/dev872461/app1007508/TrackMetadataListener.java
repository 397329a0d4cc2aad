package com.mivorio.dev872461.app1007508;

/**
 * Receives a track's tags, or null when it has none.
 */
interface TrackMetadataListener {
    void onTrackMetadata(TrackMetadata metadata);
}
