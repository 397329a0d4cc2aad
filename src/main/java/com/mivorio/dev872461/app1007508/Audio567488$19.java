package com.mivorio.dev872461.app1007508;

import android.widget.Toast;

final class Audio567488$19 implements Runnable {
    final Audio567488 outer;

    Audio567488$19(Audio567488 outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        // Removes dialog 3, then tells the user the track info could not be fetched.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
