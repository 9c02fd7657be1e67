package com.mivorio.dev455392.app963495;

import android.content.Context;

public class PodcastPreferences {

    /**
     * STREAM is the only player there is.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
