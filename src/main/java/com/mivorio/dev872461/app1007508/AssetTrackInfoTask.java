/*
 * Reads the tags of a track bundled in the app's assets by pointing a MediaMetadataRetriever at
 * the descriptor's byte range and passing it to fromTags.
 */
package com.mivorio.dev872461.app1007508;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track.
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    AssetTrackInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    StreamInfo read(AssetFileDescriptor fd) throws IOException {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Offset and length are given because an asset descriptor can cover only a slice of a
            // larger packed file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return fromTags(retriever);
        } finally {
            // The descriptor is closed whether reading succeeds or throws, so the caller hands
            // ownership of fd to read.
            fd.close();
        }
    }
}
