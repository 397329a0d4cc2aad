package com.mivorio.dev872461.app1007508;

/**
 * Screen whose track info callbacks are Audio567488$16 to Audio567488$19.
 */
public class Audio567488 extends TrackInfoDialogActivity {

    /**
     * Shows a track's metadata in the info dialog, on the main thread.
     */
    static void access$2900(final Audio567488 outer, final AudioItem item, final TrackMetadata metadata) {
        outer.handler.post(new Runnable() {
            @Override
            public void run() {
                new Audio567488$17(outer, item).onTrackMetadata(metadata);
            }
        });
    }
}
