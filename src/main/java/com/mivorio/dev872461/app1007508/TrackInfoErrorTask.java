/*
 * Removes dialog 3 from the owning activity and shows the unable_to_get_track_info string as a
 * long toast whenever it is run.
 */
package com.mivorio.dev872461.app1007508;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
    final Audio567507 owner;

    TrackInfoErrorTask(Audio567507 activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
