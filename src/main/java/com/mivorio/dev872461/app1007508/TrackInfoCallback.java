package com.mivorio.dev872461.app1007508;

import android.app.Activity;

/**
 * Receives what a TrackInfoTask found for one track.
 */
interface TrackInfoCallback {
    Activity getActivity();

    void setTrackInfo(StreamInfo streamInfo);

    boolean isAttached();
}
