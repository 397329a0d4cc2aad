/*
 * Passes metadata from a TrackMetadataRetriever to the owner's loadTrackInfo, together with the
 * item this callback was created for. It keeps the status html on the owner only for tags -3 and
 * -1 and ignores all other tags.
 */
package com.mivorio.dev872461.app1007508;

/**
 * Track info gets loaded
 *
 */
final class TrackInfoLoadCallback implements TrackMetadataRetriever.Listener
{
    final Audio567507 owner;
    final AudioItem item;

    TrackInfoLoadCallback(Audio567507 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata info)
    {
        owner.loadTrackInfo(item, info);
    }

    @Override
    public final void onStatus(String html, int tag)
    {
        // Keep the html for result codes -3 and -1
        if (tag == -3 || tag == -1)
        {
            owner.lastBadHtml = html;
        }
    }
}
