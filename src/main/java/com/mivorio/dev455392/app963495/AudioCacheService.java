/*
 * Keeps one map of cached audio items open at a time and drives helper services through intents:
 * FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver read and write cache files,
 * and AudioCacheUpdater marks items in caches that are not open. Their results come back as local
 * broadcasts to four inner receivers. These receivers update the current map, the pending-download
 * set and the active-download count, then rebroadcast AudioCache events to the rest of the app.
 * While a download is active the service runs in the foreground with a progress notification, and
 * when the count falls to zero it saves any changes and leaves the foreground. Maps are shared
 * through a static store keyed by cache filename. The savingFilename and loadingFilename fields
 * stop a second save or load of the same file from starting before the first one reports back.
 */
package com.mivorio.dev455392.app963495;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Service that manages the audio cache: downloads files and loads, saves and merges cache files.
public class AudioCacheService extends Service implements TaskHolder {
    /**
     * Static store of maps keyed by cache filename, shared by every instance of the service. It is
     * created lazily by putCacheMap and stays null until the first put, so readers must check for
     * null. The saver intent carries only a filename, so the map to be saved is published here
     * under that name first.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Handles FileDownloader broadcasts. Every branch is keyed by the FROM_URI extra and ignores
     * empty URIs. A download counts as finished for this service when its URI is removed from
     * pendingDownloads and activeDownloads is decremented.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String audioCacheFilename = intent.getStringExtra("com.mivorio.dev455392.app963495.extra.AUDIO_CACHE_FILENAME");
            // True only when the broadcast names the cache that is open now. Otherwise, each
            // handler below reacts only if the URI is also an item of the current map, and
            // CANCELLED and ERROR also release a URI that is still pending.
            boolean toMainCache = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);

            if ("com.mivorio.dev455392.app963495.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app963495.extra.FROM_URI");
                // A DOWNLOADING report for a URI the open map does not hold is dropped, unless the
                // broadcast names the open cache file.
                if (fromUri != null && fromUri.length() > 0 && (toMainCache || cacheMap.contains(fromUri))) {
                    String path = intent.getStringExtra("com.mivorio.dev455392.app963495.extra.TO_PATH");

                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Adding the URI again is harmless because pendingDownloads is a set. A
                    // repeated DOWNLOADING report for one URI therefore leaves a single entry.
                    addPendingDownload(fromUri);

                    broadcastDownloading(fromUri, path);
                }
            }

            if ("com.mivorio.dev455392.app963495.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app963495.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (toMainCache || cacheMap.contains(fromUri)) {
                        String path = intent.getStringExtra("com.mivorio.dev455392.app963495.extra.TO_PATH");


                        // The downloaded flag and the DOWNLOADED status are set separately. The
                        // flag is what requestDownload and delete test later.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // Autoplay fires before any bookkeeping. A PendingIntent that has already
                        // been cancelled is skipped silently.
                        if (intent.getBooleanExtra("com.mivorio.dev455392.app963495.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev455392.app963495.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore
                                }
                            }
                        }

                        // This must be read before the URI is removed from pendingDownloads just
                        // below. After the removal, isPending would return false, and the
                        // active-download count would then never be decremented for this download.
                        boolean pending = toMainCache || isPending(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // DOWNLOADED is rebroadcast whether or not this download was counted. Only
                        // the counter update below depends on pending.
                        broadcastDownloaded(fromUri, path);

                        if (pending) {
                            activeDownloads--;
                            // The count is clamped at zero, so an extra finish report cannot make
                            // it negative. The zero case saves the cache and leaves the
                            // foreground.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();

                                // Passing true also removes the download notification, which was
                                // posted under the same id used by startForeground.
                                stopForeground(true);
                            }
                        }
                    }

                    // If downloading for a different cache, mark the item downloaded in that cache.
                    if ( ! toMainCache) {
                        String localPath = intent.getStringExtra("com.mivorio.dev455392.app963495.extra.TO_PATH");
                        if (audioCacheFilename != null && audioCacheFilename.length() > 0) {
                            if (fromUri != null && fromUri.length() > 0) {
                                if (localPath != null && localPath.length() > 0) {
                                    // Forwards the result to AudioCacheUpdater so the item is
                                    // marked downloaded in the cache file named by the broadcast.
                                    // For example, a URI in neither the open map nor
                                    // pendingDownloads takes only this path, and any pending entry
                                    // it has is released later by the updater's SAVED broadcast.
                                    Intent localIntent = new Intent("com.mivorio.dev455392.app963495.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        // All original extras are copied, including AUTOPLAY and
                                        // AUTOPLAY_INTENT. The three puts that follow then
                                        // override the filename, key and path under the updater's
                                        // extra names.
                                        localIntent.putExtras(intent.getExtras());
                                    }
                                    localIntent.putExtra("com.mivorio.dev455392.app963495.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                                    localIntent.putExtra("com.mivorio.dev455392.app963495.extra.KEY", fromUri);
                                    localIntent.putExtra("com.mivorio.dev455392.app963495.extra.PATH", localPath);
                                    ContextCompat.startForegroundService(AudioCacheService.this, localIntent);
                                }
                            }
                        }
                    }
                }
            }

            if ("com.mivorio.dev455392.app963495.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app963495.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (toMainCache || cacheMap.contains(fromUri))) {
                    // Missing extras default to 0. A total of 0 with progress 0 gives an empty bar
                    // rather than an error.
                    long progress = intent.getLongExtra("com.mivorio.dev455392.app963495.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev455392.app963495.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.mivorio.dev455392.app963495.extra.TO_PATH");

                    // The notification shows only the last path segment. For example,
                    // "/files/audio/a.mp3" gives "a.mp3". A path with no '/' is searched for '\\'
                    // instead, a path with neither separator is shown whole, and a null path shows
                    // "".
                    String filename = "";
                    if (path != null) {
                        int slash = path.lastIndexOf('/');
                        if (slash < 0) slash = path.lastIndexOf('\\');
                        if (slash >= 0) {
                            filename = path.substring(slash + 1);
                        }
                        else {
                            filename = path;
                        }
                    }

                    // The builder is shared and kept between calls, so every progress update
                    // changes the same builder and reposts it.
                    Notification n = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) total, (int) progress, false)
                            .build();

                    // Uses the id passed to startForeground in requestDownload, so this replaces
                    // the foreground notification instead of adding a new one.
                    notificationManager.notify(R.id.audio_download_notification, n);
                }
            }

            if ("com.mivorio.dev455392.app963495.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app963495.extra.FROM_URI");
                // Unlike DOWNLOADED, a URI counts here when it is only pending. A cancellation for
                // a different cache still releases its pending entry and its share of the active
                // count.
                if (fromUri != null && fromUri.length() > 0 && (toMainCache || cacheMap.contains(fromUri) || isPending(fromUri))) {
                    if (toMainCache || cacheMap.contains(fromUri)) cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    // Only pending downloads or those of the open cache decrement the counter. A
                    // cancelled URI that is only in the map changes its status and nothing else.
                    if (toMainCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.mivorio.dev455392.app963495.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev455392.app963495.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (toMainCache || cacheMap.contains(fromUri) || isPending(fromUri))) {
                    if (toMainCache || cacheMap.contains(fromUri)) cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);

                    // The downloader's localized message is forwarded in the FILE extra of the
                    // AudioCache ERROR broadcast. Without a message, broadcastError sends an empty
                    // FILE extra.
                    String localized = intent.getStringExtra("com.mivorio.dev455392.app963495.extra.ERROR_MESSAGE");
                    if (localized != null && localized.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev455392.app963495.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev455392.app963495.extra.FILE", localized);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                    else {
                        broadcastError();
                    }

                    // Same release rule as CANCELLED: the pending entry is removed, and at zero
                    // active downloads the cache is saved and the service leaves the foreground.
                    if (toMainCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Each branch acts only when the reported filename equals
     * savingFilename, and each one clears savingFilename so later saves of that file can start
     * again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only SAVED moves lastSaveTime forward. After a CANCELLED or ERROR, hasChanges stays
            // true and the next saveIfChanged tries again.
            if ("com.mivorio.dev455392.app963495.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app963495.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Cache saved, so no longer has unsaved changes
                    lastSaveTime = System.currentTimeMillis();

                    broadcastSaved(filename);

                    // Clear the saving flag now that it's done
                    savingFilename = "";

                    // If something is queued up now that we're idle, load it and clear the queued item.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // A queued load is started only once the saver is idle. The queue is
                        // cleared after loadFile, which also clears it when the names match.
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            if ("com.mivorio.dev455392.app963495.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.mivorio.dev455392.app963495.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Listeners receive the AudioCache CANCELLED broadcast, the same one used for
                    // a cancelled load. The filename extra tells the two apart.
                    broadcastCancelled(filename);

                    // Clear the saving flag now that it's done
                    savingFilename = "";

                    // If something is queued up now that we're idle, load it and clear the queued item.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            if ("com.mivorio.dev455392.app963495.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.mivorio.dev455392.app963495.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A failed save gets the generic error with an empty FILE extra, not the saved
                    // filename.
                    broadcastError();

                    // Clear the saving flag now that it's done
                    savingFilename = "";

                    // If something is queued up now that we're idle, load it and clear the queued item.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results for two kinds of load: a plain load of the open cache file,
     * and a merge, flagged by MERGE_AND_DELETE, that folds another cache file into the open one
     * and deletes it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The outer instance is kept as a Context for the static markNotFound.
            final AudioCacheService svc = AudioCacheService.this;
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app963495.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app963495.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev455392.app963495.extra.MERGE_AND_DELETE", false)) {
                        // A merge source equal to the open file is ignored, since merging a cache
                        // into itself and then deleting its file would destroy the open cache.
                        if (filename != null && filename.length() > 0 && ! filename.equals(currentFilename)) {
                            // When merging, the source file is deleted afterwards.
                            AudioCacheMap map = getCacheMap(filename);
                            // When the loader left no map under that name in the static store, the
                            // LOADED broadcast is dropped.
                            if (map != null) {
                                map.deleteListener = mapListener;
                                map.statusListener = statusBroadcaster;

                                // The merged map takes in the items of the open map, and then
                                // replaces it as the open map. For example, with open file "main"
                                // and source "old", the map loaded from "old" plus the items of
                                // "main" becomes the map stored under "main".
                                if (map != cacheMap && cacheMap != null) {
                                    map.merge(cacheMap);
                                }

                                cacheMap = map;
                                putCacheMap(currentFilename, cacheMap);

                                // getFileStreamPath resolves the name in the app's private files
                                // directory, where cache files are kept by name.
                                File f = getFileStreamPath(filename);
                                String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    // The deletion runs in the background and its result is
                                    // ignored. A failed delete is still covered by the not-found
                                    // flag set below.
                                    new FileDeleter(new FileDeleter.Listener() {
                                        @Override
                                        public void onComplete(boolean success) {
                                        }
                                    }).execute(path);
                                }

                                markNotFound(svc, filename);  // Mark the merged file not found so later mergers are ignored.

                                // Remove the merged map from static store.
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    // The source entry is dropped so the static store keeps the
                                    // merged map only under the open filename.
                                    cacheMaps.remove(filename);
                                }

                                // Mark the cache as changed so it gets saved.
                                lastChangeTime = System.currentTimeMillis();

                                // LOADED is broadcast with the source filename, not the open one.
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        // Passing true installs the map the loader published and merges in the
                        // items gathered in the placeholder while the load ran. If no map was
                        // published, loadFile inside setCurrentFile is refused, because
                        // loadingFilename still holds this name until the line below clears it.
                        setCurrentFile(filename, true);

                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }

                        // Mark the cache as changed so it gets saved.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        // A LOADED report for a file that is neither being merged nor open is
                        // ignored, and loadingFilename is left as it is.
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev455392.app963495.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app963495.extra.FILENAME");

                // The check against loadingFilename stops reports about an older, superseded load
                // from touching the state.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.mivorio.dev455392.app963495.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app963495.extra.FILENAME");

                // A missing merge source is flagged in preferences so that mergeCache never asks
                // for it again. No error is broadcast, and loadingFilename is not touched because
                // merges never set it.
                if (intent.getBooleanExtra("com.mivorio.dev455392.app963495.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(svc, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.mivorio.dev455392.app963495.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app963495.extra.FILENAME");

                // Errors while merging are ignored.
                if ( ! intent.getBooleanExtra("com.mivorio.dev455392.app963495.extra.MERGE_AND_DELETE", false)
                        && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads forwarded from FileDownloaderReceiver. Here
     * the URI arrives in the KEY extra, not FROM_URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app963495.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev455392.app963495.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev455392.app963495.extra.PATH");

                    if (intent.getBooleanExtra("com.mivorio.dev455392.app963495.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev455392.app963495.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }

                    // The updater is where a download for a cache that is not open gets released.
                    // Its pending entry stays set until SAVED, CANCELLED or ERROR arrives here.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                    else {
                        // A key that is no longer pending was already counted down by the
                        // DOWNLOADED handler, so here it is only announced.
                        broadcastDownloaded(key, path);
                    }
                }
            }

            if ("com.mivorio.dev455392.app963495.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev455392.app963495.extra.KEY");
                // CANCELLED and ERROR from the updater do nothing for keys that are not pending.
                // Nothing is broadcast for them.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }

            if ("com.mivorio.dev455392.app963495.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev455392.app963495.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Connects the map's delete results to local broadcasts. Success sends DELETED, and failure
     * sends an ERROR whose message names the file.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String fromUri, String filename, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, filename);
            }
            else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filename));
            }
        }
    };
    /**
     * The open map, which every public accessor reads. It is null only after onDestroy, and so
     * each accessor checks for null and returns a neutral value.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Name of the open cache file. Empty means no file is open yet, which openCache treats as a
     * request to carry the current items into the first file opened.
     */
    private String currentFilename = "";
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name of the file whose save is in progress, or "" when idle. While it equals a name,
     * startSaver will not save that file again.
     */
    private String savingFilename;
    /**
     * Name of the file whose plain load is in progress, or "" when idle. Merge loads started by
     * mergeCache do not set it.
     */
    private String loadingFilename;
    private String queuedFilename = "";
    /**
     * URIs whose download this service is waiting on. Null stands for an empty set: each removal
     * sets it back to null when the set empties, and addPendingDownload recreates it.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads started and not yet reported finished. It is incremented once per
     * started download and clamped at zero on the way down. Zero triggers a save and leaves the
     * foreground.
     */
    private int activeDownloads;
    /**
     * Together with lastSaveTime this gives hasChanges. Each status change or load moves
     * lastChangeTime forward, and only a confirmed save moves lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Optional extra listener that receives each status change after it has been broadcast.
     */
    private TaskHolder.StatusListener statusListener;
    /**
     * Installed on every map that becomes current. Each status change marks the cache unsaved,
     * broadcasts STATUS_CHANGE with the state name, then calls statusListener if one is set.
     */
    private TaskHolder.StatusListener statusBroadcaster = new TaskHolder.StatusListener() {

        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();

            broadcastCacheStatusChange(fromUri, state);

            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, state);
            }
        }
    };

    /**
     * Returns null for a null or empty name, before the first put, or when nothing is stored under
     * the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Ignores null or empty names. A null map removes the entry, so callers can clear a name
     * through this method.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Starts a save of the open map under currentFilename only if something changed since the last
     * confirmed save.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            System.currentTimeMillis();

            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Writes the flag "notfound_" plus the filename into the private "AudioCacheService"
     * preferences. mergeCache reads this flag to skip the file. apply writes it asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() >  0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing for a null or empty name, a null map, or a save of the same file already in
     * progress. A save of a different file does start, and it replaces savingFilename, so reports
     * for the earlier file then fail the name check in AudioCacheSaverReceiver.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0
                && map != null) {
            if ( ! filename.equals(savingFilename)) {
                // Save command
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);

                putCacheMap(filename, map);
                saverIntent.putExtra("com.mivorio.dev455392.app963495.extra.FILENAME", filename);

                // Mark that we're saving now.  Don't call this again until saver finishes.
                savingFilename = filename;

                // Started as a foreground service, so the saver can run while the app is in the
                // background on newer Android versions.
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * If the file has no map in memory, an empty map (when merging, the current one) is installed
     * and a load is started. The loader's LOADED broadcast later swaps in the real map.
     */
    private void setCurrentFile(String filename, boolean merging) {
        AudioCacheMap map = getCacheMap(filename);

        if (map == null) {
            // Without merging, or when there is no open map, the placeholder is a new empty map.
            // When merging, the open map itself becomes the placeholder and keeps its items under
            // the new name.
            if ( ! merging || cacheMap == null) cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusBroadcaster;
            // The placeholder is stored under the new name before the load starts. The LOADED
            // handler then finds a map under this name even if the loader published none.
            putCacheMap(filename, cacheMap);
            loadFile(filename);  // Not in memory, so try to load it from disk.
        }
        else {
            map.deleteListener = mapListener;
            map.statusListener = statusBroadcaster;

            // Merge in items from the previous cache.
            if (merging && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }

            cacheMap = map;
        }
        // currentFilename is set last, after cacheMap already points at the map for the new file.
        currentFilename = filename;
    }

    /**
     * True while a change is newer than the last confirmed save. Both times start at 0, so a fresh
     * service reports no changes.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once, on first use, and reused for every download. It uses the "audio_cache" channel
     * created in onCreate and is ongoing with alerts only once, so updates do not make repeated
     * sounds.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the open map under the given name, which need not be currentFilename. openCache uses
     * it to save under the old name.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Creates the set on first use, because removals set it back to null once it empties.
     */
    private void addPendingDownload(String value) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(value);
    }

    /**
     * Refuses a null or empty name and a second request for the file already loading. The result
     * arrives later as an AudioCacheLoader broadcast.
     */
    void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && ! filename.equals(loadingFilename)) {
            // Load command
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

            loaderIntent.putExtra("com.mivorio.dev455392.app963495.extra.FILENAME", filename);

            // Set before the service starts, so a LOAD_CACHE intent arriving meanwhile for the
            // same file is refused.
            loadingFilename = filename;

            startService(loaderIntent);

            // A load started directly replaces any identical queued request.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Generic error: the FILE extra is empty, and no ERROR_MESSAGE extra is added.
     */
    void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev455392.app963495.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev455392.app963495.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcast);
    }


    void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev455392.app963495.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev455392.app963495.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }


    void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev455392.app963495.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev455392.app963495.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Unlike the downloader path in FileDownloaderReceiver, the message goes in ERROR_MESSAGE and
     * the URI goes in FILE.
     */
    void broadcastErrorMessage(String fromUri, String localized) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev455392.app963495.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev455392.app963495.extra.ERROR_MESSAGE", localized);
        broadcast.putExtra("com.mivorio.dev455392.app963495.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    void broadcastDownloading(String fromUri, String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev455392.app963495.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev455392.app963495.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev455392.app963495.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    void broadcastDownloaded(String fromUri, String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev455392.app963495.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev455392.app963495.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev455392.app963495.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev455392.app963495.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev455392.app963495.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    void broadcastDeleted(String fromUri, String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev455392.app963495.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev455392.app963495.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev455392.app963495.extra.TO_PATH", fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The state travels as its enum name, so receivers compare it against CacheState names.
     */
    void broadcastCacheStatusChange(String fromUri, CacheItem.CacheState status) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev455392.app963495.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev455392.app963495.extra.STATUS", status.name());
        broadcast.putExtra("com.mivorio.dev455392.app963495.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Null-safe for both the set and the URI. requestDownload relies on this because it calls
     * isPending before its own null check.
     */
    boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null  && pendingDownloads.contains(fromUri);
    }

    /**
     * Asks the loader to merge another cache file into the open one, then delete it. The result is
     * handled in AudioCacheLoaderReceiver under MERGE_AND_DELETE. Files flagged not found and the
     * open file are skipped.
     */
    public void mergeCache(String filename) {
        if (filename.length() > 0) {
            boolean missing = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    missing = prefs.getBoolean("notfound_" + filename, false);
                }
            }

            // A merge load does not touch loadingFilename, so it can run alongside a plain load.
            if ( ! missing && ! filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev455392.app963495.extra.FILENAME", filename);
                intent.putExtra("com.mivorio.dev455392.app963495.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Switches the open cache to another file. The same name does nothing, and an empty name is
     * ignored.
     */
    public void openCache(String filename) {
        if (filename.length() > 0) {
            // Save changes to current cache, if it exists, first.
            if (cacheMap != null) {
                // Don't do anything if requesting the filename that's already loaded
                if (filename.equals(currentFilename)) return;

                // Without a current file, carry the current items over into the new cache.
                if (currentFilename == null || currentFilename.length() <= 0) {
                    // For example, items added before any file was opened are kept: the open map
                    // becomes the map for the first file, and any map found on disk has them
                    // merged in.
                    setCurrentFile(filename, true);
                    return;
                }

                // Save copy of old cache
                putCacheMap(currentFilename, cacheMap);

                // The old map is published under its own name and saved before the switch.
                // setCurrentFile then replaces cacheMap, and the saver is left holding the old
                // name.
                saveCache(currentFilename);
            }
            // Load the new cache.
            setCurrentFile(filename, false);
        }
    }

    /**
     * A plain download: no overwrite, no autoplay.
     */
    public boolean download(String fromUri) {
        return requestDownload(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, is already on disk, or a download was started.
     */
    public boolean requestDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // A URI already downloading returns true at once, even with overwrite set.
        if (isPending(fromUri)) return true;

        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) return false;

        if ( ! overwrite) {
            // An item marked downloaded whose file is gone falls through and is downloaded again.
            if (cacheMap.isDownloaded(fromUri)) {
                // Already have this file, so don't re-download
                String path = cacheMap.getLocalPath(fromUri);
                File outFile = new File(path);
                if (outFile.exists()) {
                    // The item is reset to READY, and listeners get ALREADY_IN_CACHE with the
                    // local path in place of the download events.
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev455392.app963495.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev455392.app963495.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.mivorio.dev455392.app963495.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(broadcast);
                    return true;
                }
            }
        }

        // Nothing is counted or started when the cache cannot be written.
        if ( ! NetworkPrefs.isCacheWritable()) return false;

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // The count rises before startForeground and before the downloader starts. Each started
        // download is therefore matched by one decrement when DOWNLOADED, CANCELLED or ERROR is
        // handled.
        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);

        cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

        File dir = new File(cacheMap.getDirectory());
        dir.mkdirs();

        // A unique file name is chosen and stored on the item before its local path is read for
        // TO_PATH. The path passed to the downloader is therefore the new one.
        String uniqueFilename = cacheMap.makeUniqueFilename(fromUri);

        cacheMap.setFilename(fromUri, uniqueFilename);

        Intent downloadService = new Intent(this, FileDownloader.class);
        downloadService.putExtra("com.mivorio.dev455392.app963495.extra.FROM_URI", fromUri);
        downloadService.putExtra("com.mivorio.dev455392.app963495.extra.TO_PATH", cacheMap.getLocalPath(fromUri));
        downloadService.putExtra("com.mivorio.dev455392.app963495.extra.ACCEPT_HEADER", "audio/*");
        downloadService.putExtra("com.mivorio.dev455392.app963495.extra.AUTOPLAY", autoplay);
        // The open cache name is sent with the request, and the receivers compare it with
        // currentFilename to decide whether a result belongs to the open cache.
        downloadService.putExtra("com.mivorio.dev455392.app963495.extra.AUDIO_CACHE_FILENAME", currentFilename);
        downloadService.putExtra("com.mivorio.dev455392.app963495.extra.TIMESTAMP", System.currentTimeMillis());
        if (pendingIntent != null) {
            downloadService.putExtra("com.mivorio.dev455392.app963495.extra.AUTOPLAY_INTENT", pendingIntent);
        }
        downloadService.putExtra("com.mivorio.dev455392.app963495.extra.OVERWRITE", false);
        // A text/html response is listed as unacceptable, so the downloader can reject a web page
        // served in place of audio.
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        downloadService.putStringArrayListExtra("com.mivorio.dev455392.app963495.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

        startService(downloadService);

        // Marked pending only after the downloader is started. A second request for the same URI
        // then returns early at the isPending check.
        addPendingDownload(fromUri);

        return true;
    }

    /**
     * Sends a cancel request only for items in QUEUED or DOWNLOADING. Status and counters change
     * later, when the downloader's CANCELLED broadcast arrives.
     */
    public void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = cacheMap.getStatus(fromUri);
            // Only queued or running downloads can be cancelled.
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.mivorio.dev455392.app963495.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.mivorio.dev455392.app963495.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.mivorio.dev455392.app963495.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.mivorio.dev455392.app963495.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * True means the request was handled, not that a file was deleted. An empty local path returns
     * true with no change, a missing file resets the item at once, and an existing file is deleted
     * in the background.
     */
    public boolean delete(final String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) return false;

        if ( ! NetworkPrefs.isCacheWritable()) return false;

        if ( ! cacheMap.isDownloaded(fromUri)) {
            // Nothing to delete if the file isn't cached.
            return false;
        }

        final String path = cacheMap.getLocalPath(fromUri);
        if (path == null || path.length() <= 0) {
            return true;
        }

        File outFile = new File(path);
        if ( ! outFile.exists()) {
            // File is already gone, so just reset the item.
            cacheMap.setDownloaded(fromUri, false);
            cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
            return true;
        }

        // The map is captured so the deletion result updates the map that owned the item, even if
        // openCache switches files first.
        final AudioCacheMap map = cacheMap;
        FileDeleter deleter
                = new FileDeleter(new FileDeleter.Listener() {

            @Override
            public void onComplete(boolean success) {
                if (success) {
                    map.setDownloaded(fromUri, false);
                    map.setStatus(fromUri, CacheItem.CacheState.READY);

                    broadcastDeleted(fromUri, path);
                } else {
                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                }
            }
        });

        deleter.execute(path);

        return true;
    }

    /**
     * Returns CacheItem.empty() rather than null when no map is open.
     */
    public CacheItem getCacheItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public boolean hasItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.contains(fromUri);
        }
        return false;
    }

    public boolean isDownloaded(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(fromUri);
        }
        return false;
    }

    public String getLocalPath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getLocalPath(fromUri);
        }
        return "";
    }

    public void setStatus(String fileName, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setStatus(fileName, state);
        }
    }

    public void setDownloaded(String fileName, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fileName, downloaded);
        }
    }

    public void setSequence(String fileName, int sequence) {
        if (cacheMap != null) {
            cacheMap.setSequence(fileName, sequence);
        }
    }

    /**
     * The full path of a file name kept in the cache folder (CacheItem.filePath).
     */
    public String getCacheFilePath(String filePath) {
        // Resolves a relative name against the cache directory. The result is "" when no map is
        // open.
        if (cacheMap != null) {
            return new File(cacheMap.getDirectory(), filePath).getAbsolutePath();
        }
        return "";
    }

    /**
     * Stores the playback position of a track, keyed by its URI.
     */
    public void setPosition(String key, int position) {
        if (cacheMap != null) {
            cacheMap.setPosition(key, position);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is created for each bind. It wraps this service so clients can call the
        // public methods directly.
        ServiceBinder<AudioCacheService> binder = new ServiceBinder<>(this);
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Create the notification channel for Oreo and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only on Android O and later. The channel uses low
            // importance, is hidden on the lock screen, and shows no badge, lights or vibration.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY map with a fresh one, so the service never
        // changes that shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }

        // Set here because a map created by the field initializer has no status listener, so its
        // changes would not be broadcast or marked unsaved.
        cacheMap.statusListener = statusBroadcaster;

        // Each receiver is created and registered only once. The DEFAULT category in each filter
        // matches the category every sender adds to its broadcasts.
        if (downloaderReceiver == null) {
            IntentFilter filterFileDownloader = new IntentFilter("com.mivorio.dev455392.app963495.FileDownloader.broadcast.DOWNLOADED");
            filterFileDownloader.addAction("com.mivorio.dev455392.app963495.FileDownloader.broadcast.DOWNLOADING");
            filterFileDownloader.addAction("com.mivorio.dev455392.app963495.FileDownloader.broadcast.PROGRESS");
            filterFileDownloader.addAction("com.mivorio.dev455392.app963495.FileDownloader.broadcast.CANCELLED");
            filterFileDownloader.addAction("com.mivorio.dev455392.app963495.FileDownloader.broadcast.ERROR");
            filterFileDownloader.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filterFileDownloader);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filterSaver
                    = new IntentFilter("com.mivorio.dev455392.app963495.AudioCacheSaver.broadcast.SAVED");
            filterSaver.addAction("com.mivorio.dev455392.app963495.AudioCacheSaver.broadcast.CANCELLED");
            filterSaver.addAction("com.mivorio.dev455392.app963495.AudioCacheSaver.broadcast.ERROR");
            filterSaver.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filterSaver);

                // Starting at "" rather than null makes the saving and loading guards match no
                // file until a save or load begins.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filterLoader
                    = new IntentFilter("com.mivorio.dev455392.app963495.AudioCacheLoader.broadcast.LOADED");
            filterLoader.addAction("com.mivorio.dev455392.app963495.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filterLoader.addAction("com.mivorio.dev455392.app963495.AudioCacheLoader.broadcast.CANCELLED");
            filterLoader.addAction("com.mivorio.dev455392.app963495.AudioCacheLoader.broadcast.ERROR");
            filterLoader.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filterLoader);

                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filterUpdater
                    = new IntentFilter("com.mivorio.dev455392.app963495.AudioCacheUpdater.broadcast.SAVED");
            filterUpdater.addAction("com.mivorio.dev455392.app963495.AudioCacheUpdater.broadcast.CANCELLED");
            filterUpdater.addAction("com.mivorio.dev455392.app963495.AudioCacheUpdater.broadcast.ERROR");
            filterUpdater.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filterUpdater);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so late results cannot act on a map that is being torn
        // down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts one last save while cacheMap still points at the open map. startSaver publishes
        // the map in the static store under that name.
        saveIfChanged();

        // The listeners are detached because the map can outlive the service in the static store,
        // and later changes would otherwise call back into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap= null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. Each command runs the same method a bound client would call,
        // and unknown actions do nothing.
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev455392.app963495.AudioCache.action.START")) {
            // Starting the service is all this action does.
        }
        else if (action.equals("com.mivorio.dev455392.app963495.AudioCache.action.SAVE_CACHE")) {
            // Save command
            String filename = intent.getStringExtra("com.mivorio.dev455392.app963495.extra.FILENAME");
            // An empty FILENAME falls back to the open file. If both are empty, startSaver ignores
            // the request.
            if (filename == null || filename.length() <= 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev455392.app963495.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped when hasChanges is false. Without it,
            // the cache is saved every time.
            if ( ! onlyIfChanged || hasChanges()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.mivorio.dev455392.app963495.AudioCache.action.LOAD_CACHE")) {
            // Load command
            String filename = intent.getStringExtra("com.mivorio.dev455392.app963495.extra.FILENAME");
            if (filename == null || filename.length() <= 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            // Reloads the named or open file. A load already running for that file is not started
            // twice.
            loadFile(filename);
        }
        else if (action.equals("com.mivorio.dev455392.app963495.AudioCache.action.SET_ITEM")) {
            // Ignored.
        }
        else if (action.equals("com.mivorio.dev455392.app963495.AudioCache.action.DOWNLOAD")) {
              String fromUri = intent.getStringExtra("com.mivorio.dev455392.app963495.extra.FROM_URI");
              boolean overwrite = intent.getBooleanExtra("com.mivorio.dev455392.app963495.extra.OVERWRITE", false);
              boolean autoplay = intent.getBooleanExtra("com.mivorio.dev455392.app963495.extra.AUTOPLAY", false);
              PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev455392.app963495.extra.AUTOPLAY_INTENT");
              requestDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.mivorio.dev455392.app963495.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev455392.app963495.extra.FROM_URI");
            delete(fromUri);
        }

        // START_NOT_STICKY: the system does not restart the service after killing it unless new
        // start intents are waiting.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again
        // later.
        return true;
    }
}
