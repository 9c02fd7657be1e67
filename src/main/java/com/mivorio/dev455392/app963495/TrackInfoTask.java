package com.mivorio.dev455392.app963495;

import android.os.AsyncTask;

/**
 * Fetches a track's metadata in the background and hands it to the callback on the UI thread.
 * A cancelled task calls nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {

    public interface TrackInfoCallback {
        void onPostExecute(TrackMetadata result);
    }

    private final TrackInfoCallback callback;

    protected TrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackMetadata result) {
        callback.onPostExecute(result);
    }
}
