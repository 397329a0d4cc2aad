/*
 * Fills this screen's track info dialog from a metadata lookup for one AudioItem.
 * TrackInfoLoadCallback receives the lookup: metadata is passed to loadTrackInfo, which posts a
 * TrackInfoReadyListener to handler, and statuses -1 and -3 store their message in
 * metadataErrorMessage. TrackInfoReadyListener and TrackInfoFallbackTask write the shared info
 * fields, with the item always giving title and uri, then swap dialog 3 for dialog 2.
 * TrackInfoErrorTask removes dialog 3 and shows a toast.
 */
package com.mivorio.dev872461.app1007508;

import android.widget.Toast;

/**
 * Screen whose track info callbacks are the classes below.
 */
public class Audio567502 extends TrackInfoDialogActivity {

    /**
     * Shows a track's metadata in the info dialog, on the main thread.
     */
    void loadTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is made per call with its item, so the posted run shows the track
                // that loadTrackInfo received.
                new TrackInfoReadyListener(Audio567502.this, item).onTrackMetadata(metadata);
            }
        });
    }

    /**
     * Listener for the metadata of one AudioItem. Metadata goes to Audio567502.loadTrackInfo and some
     * status messages are kept.
     */
    static final class TrackInfoLoadCallback implements TrackMetadataRetriever.Listener {
        final Audio567502 owner;
        final AudioItem item;

        TrackInfoLoadCallback(Audio567502 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onMetadata(TrackMetadata metadata)
        {
            owner.loadTrackInfo(item, metadata);
        }

        @Override
        public final void onStatus(String message, int status)
        {
            // Statuses other than the two failure codes are ignored, so an earlier stored message
            // stays in place.
            if (status == -3 || status == -1)
            {
                owner.metadataErrorMessage = message;
            }
        }
    }

    static final class TrackInfoReadyListener implements TrackMetadataListener {
        final Audio567502 owner;
        final AudioItem item;

        TrackInfoReadyListener(Audio567502 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackMetadata(TrackMetadata info)
        {
            owner.removeDialog(3);
            owner.releaseTrackInfoLoader();
            owner.infoTitle = item.title;
            // When info is null the dialog still opens, with empty strings for album, artist and
            // year.
            if (info != null)
            {
                owner.infoAlbum = info.album;
                owner.infoArtist = info.artist;
                owner.infoYear = info.year;
            } else
            {
                owner.infoAlbum = "";
                owner.infoArtist = "";
                owner.infoYear = "";
            }
            owner.infoDescription = "";
            owner.infoUrl = item.uri;
            // Every field is set before updateTrackInfo runs, and trackInfoLoaded is true before
            // showDialog(2).
            owner.updateTrackInfo();
            owner.trackInfoLoaded = true;
            owner.resetTrackInfoDialog();
            owner.showDialog(2);
        }
    }

    static final class TrackInfoFallbackTask implements Runnable {
        final Audio567502 owner;
        final AudioItem item;

        TrackInfoFallbackTask(Audio567502 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run()
        {
            owner.removeDialog(3);
            owner.releaseTrackInfoLoader();
            // The reset comes before the fields are written; the item's title and uri are kept and
            // all other fields become empty.
            owner.resetTrackInfoDialog();
            owner.infoTitle = item.title;
            owner.infoAlbum = "";
            owner.infoArtist = "";
            owner.infoYear = "";
            owner.infoDescription = "";
            owner.infoUrl = item.uri;
            owner.updateTrackInfo();
            owner.trackInfoLoaded = true;
            owner.showDialog(2);
        }
    }

    static final class TrackInfoErrorTask implements Runnable {
        final Audio567502 owner;

        TrackInfoErrorTask(Audio567502 owner)
        {
            this.owner = owner;
        }

        @Override
        public final void run()
        {
            // The info fields and trackInfoLoaded stay untouched; the failure shows only as a long
            // toast.
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
