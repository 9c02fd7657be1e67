/*
 * Runnable for a failed track-info request on an Audio523477 screen: it removes dialog 3 and then
 * shows a long toast.
 */
package com.mivorio.dev455392.app963495;

import android.widget.Toast;

final class Audio523477TrackInfoFailure implements Runnable
{
    final Audio523477 owner;

    Audio523477TrackInfoFailure(Audio523477 audio523477)
    {
        owner = audio523477;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
