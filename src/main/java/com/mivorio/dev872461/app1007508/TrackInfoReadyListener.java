/*
 * Handles the finished metadata lookup for one item. Dialog 3 is removed and the loader released,
 * then the owner's track fields are filled. Artist, album and year come from the metadata, or are
 * blanked when it is null. Title and description always come from the item, and shoutcast is
 * always cleared. Unlike the fallback task, the dialog is reset after updateTrackInfo, just before
 * dialog 2 is shown.
 */
package com.mivorio.dev872461.app1007508;

/**
 * Get audio track info and show the dialog.
 *
 */
final class TrackInfoReadyListener implements TrackMetadataListener
{
    final Audio567507 owner;
    final AudioItem item;

    TrackInfoReadyListener(Audio567507 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata audioTrack)
    {
        owner.removeDialog(3);
        owner.releaseTrackInfoLoader();

        owner.trackTitle = item.title;
        if (audioTrack != null)
        {
            owner.trackArtist = audioTrack.artist;
            owner.trackAlbum = audioTrack.album;
            owner.trackYear = audioTrack.year;
        }
        else
        {
            // No track info at all
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }

        owner.trackShoutcast = "";

        owner.trackDescription = item.description;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.resetTrackInfoDialog();
        owner.showDialog(2);
    }
}
