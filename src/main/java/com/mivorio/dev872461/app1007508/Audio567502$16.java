package com.mivorio.dev872461.app1007508;

/**
 * Listener for the metadata of one AudioItem. Metadata goes to Audio567502.access$2900 and some
 * status messages are kept.
 */
final class Audio567502$16 implements TrackMetadataRetriever.Listener {
    final Audio567502 outer;
    final AudioItem item;

    Audio567502$16(Audio567502 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        Audio567502.access$2900(outer, item, metadata);
    }

    @Override
    public final void onStatus(String message, int status)
    {
        // Only statuses -3 and -1 store the message. All other statuses are ignored.
        if (status == -3 || status == -1)
        {
            outer.metadataErrorMessage = message;
        }
    }
}
