/*
 * Fills the owner's track fields with only the item's title and description, blanks artist, album,
 * year and shoutcast, then shows dialog 2. Before the fields are set, dialog 3 is removed, the
 * track info loader is released and the dialog is reset.
 */
package com.mivorio.dev872461.app1007508;

/**
 * Show a simple dialog not containing any track info.
 *
 */
final class TrackInfoFallbackTask implements Runnable
{
    final Audio567507 owner;
    final AudioItem item;

    TrackInfoFallbackTask(Audio567507 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.releaseTrackInfoLoader();
        owner.resetTrackInfoDialog();

        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.updateTrackInfo();
        // The flag is set only after updateTrackInfo has copied in the new values.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
