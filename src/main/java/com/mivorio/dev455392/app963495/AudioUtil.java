package com.mivorio.dev455392.app963495;

import java.util.Locale;

public class AudioUtil {

    /**
     * Formats milliseconds as minutes and seconds, e.g. 65000 gives "1:05".
     */
    public static String formatTime(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
