/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, driven by action strings that share one prefix. onHandleIntent sends each action to
 * loadPlaylist, expandPlaylist or savePlaylist, and these record progress through setStatus, which
 * keeps the status in a field and also commits it to shared preferences so the static helpers such
 * as readStatus can query it from elsewhere. Results go out as local broadcasts. A loaded or
 * expanded playlist is kept in a static field that a later expand or save reads, so a load has to
 * succeed before either of them has anything to work on. A cancel intent is caught in
 * onStartCommand on the main thread, which flags the running file task and expander while the
 * worker keeps going.
 */
package com.mivorio.dev455392.app963495;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio523613_PlaylistManager extends IntentService
{

    public Audio523613_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio523613_PlaylistManager");
    }

    /**
     * Builds an explicit load intent with a maximum age of 0, which loadPlaylist treats as
     * accepting a playlist of any age; without that extra, onHandleIntent would fall back to one
     * day.
     */
    static Intent createLoadIntent(
            Context context,
            String filename)
    {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio523613_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MS    , 0L);

        return result;
    }

    /**
     * Returns the playlist only when the file reads without cancellation or failure and is young
     * enough; every other outcome returns null and leaves its reason in status, which the caller
     * then broadcasts.
     */
    private Playlist loadPlaylist(
            String filename,
            long maxAgeMillis)
    {
        Playlist result = null;

        // Kept in a field rather than a local so onStartCommand and onDestroy, on the main thread,
        // can set its cancel reason during the read.
        fileTask = new Playlist.PlaylistFile();
        if (fileTask != null)
        {
            try
            {
                // Taken before the read, so the age is measured from when loading began.
                long now = System.currentTimeMillis();

                fileTask.read(this, filename);

                // A cancelled load sets no status here and returns null, so the status stays
                // LOADING. A failed one is ERROR_LOADING.
                if (!fileTask.isCancelled() && !fileTask.isFailed())
                {
                    // For example, with a timestamp 3,600,000 ms before now and a maximum age of
                    // 86,400,000 the playlist is FRESH; a timestamp later than now gives a
                    // negative age and is STALE unless the maximum age is zero or less.
                    long age = now - fileTask.timestamp;

                    // A non-positive maximum age accepts a playlist of any age
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis))
                    {
                        result = fileTask.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the result is returned and broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (fileTask.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the status that setStatus committed, giving UNKNOWN when nothing was stored yet; a
     * stored string that names no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // The preferences file is named by the action prefix with its trailing dot removed,
        // "com.mivorio.dev455392.app963495.Audio523613.PlaylistManager", the same name setStatus
        // writes to.
        SharedPreferences prefs = ctx.getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length() - 1),
                MODE_PRIVATE);

        if (prefs != null)
        {
            if (prefs.contains(PREFS_STATUS))
            {
                result = PlaylistStatus.valueOf(
                        prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    /**
     * Shared prefix, ending in a dot, for the action and broadcast strings and for the preferences
     * file name.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev455392.app963495.Audio523613.PlaylistManager.";
    }

    /**
     * For example ACTION_LOAD is the prefix followed by "action.LOAD".
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    public static final String PACKAGE = "com.mivorio.dev455392.app963495";
    /**
     * Extras are built from PACKAGE, not from the action prefix, so EXTRA_FILENAME is
     * "com.mivorio.dev455392.app963495.PlaylistManager.extra.FILENAME".
     */
    public static final String EXTRA_FILENAME = PACKAGE + ".PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MS = PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    public static final String EXTRA_STATUS = PACKAGE + ".PlaylistManager.extra.STATUS";
    public static final String PREFS_STATUS = "STATUS";
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_PLAYLIST_ID = PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Written by onStartCommand on the main thread and read by the worker, hence volatile; the
     * code only ever sets it to true, so once set it holds for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; the not-loaded and error broadcasts send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile fileTask;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance and lets a later expand or save intent, or
     * another component through the getter, reach the last loaded or expanded playlist.
     */
    private static Playlist loadedPlaylist;

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * These checks read the persisted status, so they reflect the last value committed even when
     * no service instance is running.
     */
    static boolean isExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast in this class goes through this manager, so nothing can broadcast before
        // onCreate has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running save is left alone so the file write can finish; only a pending or running
        // read is flagged as cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if (fileTask != null && (fileTask.isRunning() || fileTask.isPending()))
            {
                fileTask.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread; intents queue up and are handled one after another.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Committed first so readers see LOADING for the whole read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MS, DateUtils.DAY_IN_MILLIS);

                // A null or empty filename skips the read entirely and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename))
                {
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // The cancel flags are checked after the read has returned; a set flag, a
                    // cancelled file task or a cancelled expander left from an earlier expand on
                    // this instance all turn the result into CANCELLED_LOADING.
                    if (!cancelled &&
                            (fileTask == null || !fileTask.isCancelled()) &&
                            (expander == null || !expander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent intentPlaylistLoaded = new Intent();
                                intentPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                                intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast is sent, so receivers that call
                                // getLoadedPlaylist get this playlist.
                                loadedPlaylist = playlist;
                                intentPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
                                intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(intentPlaylistLoaded);
                            }
                        }
                        else
                        {
                            Intent intentPlaylistNotLoaded = new Intent();
                            intentPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status sent here is whatever loadPlaylist left: NOT_FOUND,
                            // ERROR_LOADING or STALE.
                            intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                            intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(intentPlaylistNotLoaded);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on whatever the last load or expand left in the static field;
                // without one the branch reports ERROR_EXPANDING with no filename or id.
                final Playlist playlist = loadedPlaylist;

                if (playlist != null)
                {
                    boolean doSave = false;

                    String playlistId = playlist.id;

                    // A missing id extra gives 0, which names no resource, so getStringArray in
                    // expandPlaylist would throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes this test, so doSave can still be true; savePlaylist
                    // then rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename))
                    {
                        doSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist expandedPlaylist;
                    // If a cancel already arrived, expansion is skipped and the error is broadcast
                    // with the original playlist's id.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                    }
                    else
                    {
                        expandedPlaylist = expandPlaylist(
                                playlist,
                                filesResId,
                                titlesResId,
                                descriptionsResId,
                                trackTypesResId);
                    }

                    // Checks the expander that expandPlaylist just ran, or one left from an
                    // earlier expand on this instance if expansion was skipped.
                    boolean invalid = expander != null && expander.isCancelled();

                    if (invalid)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (expandedPlaylist != null)
                        {
                            // The status is committed and AudioService notified before the
                            // broadcast, and the static playlist is replaced by the expanded one,
                            // so a following save or load reader sees the expanded version.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null)
                            {
                                Intent intentPlaylistExpanded = new Intent();
                                intentPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = expandedPlaylist;
                                intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(intentPlaylistExpanded);
                            }

                            if (doSave)
                            {
                                // The save runs inside the same intent, so the status goes on from
                                // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else if (!cancelled)
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist the static field holds; if it is null, savePlaylist
                // reports ERROR_SAVING.
                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Builds a new playlist from four parallel string-array resources under the original's id and
     * title, and returns null when there is no playlist or no Resources.
     */
    private Playlist expandPlaylist(
            Playlist playlist,
            int filesResId,
            int titlesResId,
            int descriptionsResId,
            int trackTypesResId)
    {
        Playlist result = null;

        if (playlist != null)
        {
            Resources r = getResources();
            if (r != null)
            {
                // Stored in the field so onStartCommand and onDestroy can cancel it while
                // addTracks runs.
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                if (expander != null)
                {
                    String[] files = r.getStringArray(filesResId);
                    String[] titles = r.getStringArray(titlesResId);
                    String[] descriptions = r.getStringArray(descriptionsResId);
                    String[] trackTypes = r.getStringArray(trackTypesResId);

                    // The constructor only takes the id and title, so the rest of the metadata is
                    // copied over by hand.
                    expander.description = playlist.description;
                    expander.author = playlist.author;
                    expander.imageUrl = playlist.imageUrl;
                    expander.copyright = playlist.copyright;

                    result = expander.addTracks(
                            files,
                            titles,
                            descriptions,
                            trackTypes)
                            .build();
                }
            }
        }

        return result;
    }

    /**
     * Runs on the main thread as soon as the intent arrives, so a cancel reaches work the worker
     * is already doing instead of waiting in the queue; the cancel intent is still passed to super
     * and later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (fileTask != null)
            {
                fileTask.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            // Asks the system to stop the service, which leads to onDestroy and its own
            // cancellation of pending tasks.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A null playlist, a null filename or an empty filename gives ERROR_SAVING and an error
     * broadcast; otherwise the result is SAVED with a saved broadcast, or ERROR_SAVING when the
     * write throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean invalidInput = false;
        if (playlist == null || filename == null || "".equals(filename))
        {
            invalidInput = true;
        }
        else
        {
            // Set here as well because the expand path reaches this method without going through
            // the SAVE branch.
            setStatus(PlaylistStatus.SAVING);

            // Replaces the read task in the field; since status is now SAVING, onDestroy leaves
            // this writer running.
            fileTask = new Playlist.PlaylistFile(playlist);

            if (fileTask != null)
            {
                try
                {
                    fileTask.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intentPlaylistSaved = new Intent();
                    intentPlaylistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
                    intentPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    intentPlaylistSaved.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intentPlaylistSaved);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }

        if (invalidInput)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first, then the same value is committed to preferences; commit writes
     * synchronously, so readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length() - 1),
                MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which stage failed; the filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intentError = new Intent();
        intentError.setAction(BROADCAST_ERROR);
        intentError.addCategory(Intent.CATEGORY_DEFAULT);
        intentError.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intentError.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intentError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intentError);
    }
}
