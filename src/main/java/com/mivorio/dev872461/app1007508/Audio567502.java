package com.mivorio.dev872461.app1007508;

/**
 * Screen whose track info callbacks are Audio567502$16 to Audio567502$19.
 */
public class Audio567502 extends TrackInfoDialogActivity {

    /**
     * Shows a track's metadata in the info dialog, on the main thread.
     */
    static void access$2900(final Audio567502 outer, final AudioItem item, final TrackMetadata metadata) {
        outer.handler.post(new Runnable() {
            @Override
            public void run() {
                new Audio567502$17(outer, item).onTrackMetadata(metadata);
            }
        });
    }
}
