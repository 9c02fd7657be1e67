/*
 * IntentService handles each request in turn on its worker thread. It replies with one of three
 * local broadcast actions: FILE_NOT_FOUND, LOADED or ERROR.
 */
package com.mivorio.dev455392.app963495;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Reads a cache file on a worker thread and stores its map with AudioCacheService.putCacheMap
 * before it answers LOADED. The reply echoes the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev455392.app963495.extra.FILENAME");
        String reply;
        // Checking for the file first makes a missing file answer FILE_NOT_FOUND instead of
        // falling into the ERROR branch.
        if ( ! getFileStreamPath(filename).exists()) {
            reply = "com.mivorio.dev455392.app963495.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        else {
            try {
                AudioCacheService.putCacheMap(filename, AudioCacheMap.read(this, filename));
                reply = "com.mivorio.dev455392.app963495.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                reply = "com.mivorio.dev455392.app963495.AudioCacheLoader.broadcast.ERROR";
            }
        }

        Intent broadcast = new Intent(reply);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so FILENAME and any other extras the caller set come
        // back with the reply.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
