/*
 * Reads a remote file's tags on the task's worker thread; fromTags turns them into a StreamInfo.
 */
package com.mivorio.dev872461.app1007508;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file.
 */
final class StreamTrackInfoTask extends TrackInfoTask<String> {
    StreamTrackInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    StreamInfo read(String url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // A url that cannot be opened throws, and the base task then hands null to its callback.
        retriever.setDataSource(url, new HashMap<String, String>());
        return fromTags(retriever);
    }
}
