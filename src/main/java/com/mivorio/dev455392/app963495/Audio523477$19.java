package com.mivorio.dev455392.app963495;

import android.widget.Toast;

final class Audio523477$19 implements Runnable
{
    final Audio523477 this$0;

    Audio523477$19(Audio523477 audio523477)
    {
        super();
        this$0 = audio523477;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // The 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
