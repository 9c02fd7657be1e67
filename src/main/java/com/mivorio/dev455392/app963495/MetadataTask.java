package com.mivorio.dev455392.app963495;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track at a URI. The screens show none of a file's tags (they blank artist,
 * album and year), so the result only tells a readable track (empty()) from an unreadable one (null).
 */
public class MetadataTask extends TrackInfoTask<String> {

    public MetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        TrackMetadata result = TrackMetadata.empty();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            result = null;
        }
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing left to free
        }
        return result;
    }
}
