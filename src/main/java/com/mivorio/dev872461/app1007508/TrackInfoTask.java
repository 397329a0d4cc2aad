package com.mivorio.dev872461.app1007508;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Looks up a track's info in the background and hands the StreamInfo, or null when the lookup
 * failed, to its callback on the main thread unless cancelled.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamInfo> {
    private final TrackInfoCallback callback;

    TrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    abstract StreamInfo read(P source) throws IOException;

    @Override
    @SafeVarargs
    protected final StreamInfo doInBackground(P... sources) {
        try {
            return read(sources[0]);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (!isCancelled() && callback.isAttached()) {
            callback.setTrackInfo(info);
        }
    }

    /**
     * The embedded tags the retriever, already given its source, reads: title, artist, album and
     * year as the description and the bitrate in kbit/s. Without any, StreamInfo.empty().
     */
    static StreamInfo fromTags(MediaMetadataRetriever retriever) {
        try {
            List<String> tags = new ArrayList<>();
            for (int key : new int[]{MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                    MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR}) {
                String tag = retriever.extractMetadata(key);
                if (!TextUtils.isEmpty(tag)) {
                    tags.add(tag);
                }
            }
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            if (tags.isEmpty() && TextUtils.isEmpty(bitrate)) {
                return StreamInfo.empty();
            }
            StreamInfo info = new StreamInfo();
            info.status = 1;
            info.description = TextUtils.join(", ", tags);
            info.bitrate = TextUtils.isEmpty(bitrate) ? 0 : Integer.parseInt(bitrate.trim()) / 1000;
            return info;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
