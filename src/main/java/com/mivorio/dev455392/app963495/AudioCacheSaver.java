/*
 * Foreground IntentService that writes one cache map to disk per request. enterForeground is
 * shared with AudioCacheUpdater and posts a notification on the audio_cache channel.
 * onHandleIntent looks up the map AudioCacheService holds for the FILENAME extra.
 */
package com.mivorio.dev455392.app963495;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService stored with putCacheMap to its cache file, on a worker
 * thread, and answers SAVED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * AudioCacheUpdater uses 2, so the two services' notifications have different ids.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // Started with startForegroundService, so each start enters the foreground.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground is called before super queues the intent, so the service is already in
        // the foreground when the worker runs.
        enterForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    // AudioCacheUpdater is started the same way.
    static void enterForeground(Service worker, int id) {
        worker.startForeground(id, new NotificationCompat.Builder(worker, "audio_cache")
                .setContentTitle(worker.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev455392.app963495.extra.FILENAME");
        // The reply stays ERROR unless write succeeds, so a missing map and a failed write both
        // answer ERROR.
        String reply = "com.mivorio.dev455392.app963495.AudioCacheSaver.broadcast.ERROR";
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // A null map means the service holds nothing for this file, and nothing is written.
        if (map != null) {
            try {
                map.write(this, filename);
                reply = "com.mivorio.dev455392.app963495.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }

        Intent broadcast = new Intent(reply);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is sent back, unlike AudioCacheLoader and AudioCacheUpdater, which echo
        // all the request's extras.
        broadcast.putExtra("com.mivorio.dev455392.app963495.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
