package com.mivorio.dev872461.app1007508;

/**
 * What a track's source tells about it: a stream server's status and listener figures, the
 * bitrate in kbit/s and a description (the song title, or the file's tags).
 */
final class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();

    int status;
    int currentListeners;
    int totalListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String description;

    /**
     * The one shared instance that stands for "nothing found".
     */
    static StreamInfo empty() {
        return EMPTY;
    }

    String getDescription() {
        return description != null ? description : "";
    }
}
