package com.mivorio.dev455392.app963495;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset and closes its descriptor. As with MetadataTask, the result
 * only tells a readable track (empty()) from an unreadable one (null).
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetMetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        TrackMetadata result = TrackMetadata.empty();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        } catch (RuntimeException e) {
            result = null;
        }
        try {
            file.close();
            retriever.release();
        } catch (IOException e) {
            // nothing left to free
        }
        return result;
    }
}
