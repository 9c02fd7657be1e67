package com.mivorio.dev455392.app963495;

public interface ResultCallback {
    /**
     * The result is null when the tags could not be read.
     */
    void onResult(TrackInfo result);
}
