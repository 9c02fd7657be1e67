/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. onStartCommand sees a cancel intent on
 * the main thread before it is queued, and sets volatile flags that the worker checks. Each step
 * writes its PlaylistStatus both to the status field and to private SharedPreferences, so the
 * static helpers such as isLoading can query progress from any context. A loaded or expanded
 * playlist is kept in the static currentPlaylist, which expand and save then read.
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

@SuppressWarnings("SameParameterValue")
public class Audio523472_PlaylistManager extends IntentService
{
    private static final String PACKAGE_MANAGER_NAME = "com.mivorio.dev455392.app963495.Audio523472.PlaylistManager";
    private static final String PREFERENCES_FILENAME = PACKAGE_MANAGER_NAME;
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = PACKAGE_MANAGER_NAME + ".action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_MANAGER_NAME + ".action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_MANAGER_NAME + ".action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_MANAGER_NAME + ".action.CANCEL";

    private static final String BROADCASTED_ERROR = PACKAGE_MANAGER_NAME + ".broadcast.ERROR";
    private static final String BROADCASTED_PLAYLIST_LOADED = PACKAGE_MANAGER_NAME + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCASTED_PLAYLIST_NOT_LOADED = PACKAGE_MANAGER_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCASTED_PLAYLIST_EXPANDED = PACKAGE_MANAGER_NAME + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCASTED_PLAYLIST_SAVED = PACKAGE_MANAGER_NAME + ".broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_PREFIX = "com.mivorio.dev455392.app963495.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Mirrors the value last written by setStatus; volatile because onDestroy reads it on the main
     * thread while onHandleIntent writes it on the worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent on the main thread; nothing in this class clears it, so it holds for
     * the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * File object of the current load or save; each loadPlaylist and savePlaylist call replaces
     * it, and onDestroy and onStartCommand read it to flag cancellation.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives a single service instance: a loaded playlist stays visible to expand,
     * save and getCurrentPlaylist after the service stops.
     */
    private static Playlist currentPlaylist;
    /**
     * Local broadcasts reach only receivers in this process; set in onCreate, which runs before
     * any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio523472_PlaylistManager()
    {
        super("Audio523472_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio523472_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file however old it is, in place of the
        // one-day default in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        SharedPreferences settings;
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        settings = contextWrapper.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        //noinspection ConstantConditions
        if ((settings != null) && settings.contains(PREF_STATUS))
        {
            // Values are written only by setStatus as enum names, so valueOf maps them back; an
            // absent key leaves UNKNOWN.
            result = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    private void setStatus(PlaylistStatus value)
    {
        status = value;
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        settings = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (settings != null)
        {
            editor = settings.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, value.name());
                // commit writes synchronously, so a receiver that calls getStatus after any later
                // broadcast already sees this value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCASTED_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status current at send time, so each caller sets the error status first and
        // then calls this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        //noinspection ConstantConditions
        broadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix()
    {
        // Every ACTION_ and BROADCASTED_ name begins with this prefix; the EXTRA_ keys use a
        // different prefix.
        return PACKAGE_MANAGER_NAME + ".";
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist value)
    {
        currentPlaylist = value;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, the file object is left unflagged; otherwise a running or pending load is
        // marked CANCELLED. A running or pending expansion is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING)
        {
            if ((playlistFile != null) && (playlistFile.isRunning() || playlistFile.isPending()))
            {
                playlistFile.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action;
            action = intent.getAction();
            // Handled here and not in onHandleIntent because the worker takes intents one at a
            // time; queued behind a running job, a cancel would only be seen after that job ended.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistFile != null)
                {
                    playlistFile.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed to super and queued; onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This default applies only when the intent carries no max-age extra.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
                // A null or empty filename skips reading and reports ERROR_LOADING.
                if ((filename != null) && !"".equals(filename))
                {
                    Playlist result = loadPlaylist(filename, maxAge);
                    // The load counts as cancelled if the cancel flag is set or the file or the
                    // expander reports cancelled; then CANCELLED_LOADING is broadcast even if a
                    // playlist was read.
                    if ((!cancelled) && ((playlistFile == null) || !playlistFile.isCancelled()) && ((expander == null) || (!expander.isCancelled())))
                    {
                        if (result != null)
                        {
                            if (result != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCASTED_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast so a receiver calling
                                // getCurrentPlaylist finds the new playlist.
                                currentPlaylist = result;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                //noinspection ConstantConditions
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            // Receivers tell why from EXTRA_STATUS, for example STALE when the
                            // file was older than the max age or NOT_FOUND when it did not exist.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCASTED_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            //noinspection ConstantConditions
                            broadcastManager.sendBroadcast(broadcastIntent);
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
                Playlist result = null;
                // Expansion works on the playlist loaded earlier; without one it fails at once
                // with ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    String playlistId = playlist.id;
                    String[] files;
                    String[] titles;
                    String[] descriptions;
                    String[] trackTypes;
                    // Resource ids default to 0 when the extra is absent; getStringArray throws
                    // Resources.NotFoundException for an id that does not exist.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test; savePlaylist then reports
                    // ERROR_SAVING for it.
                    boolean saveItems = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // while addTracks runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null)
                            {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                // Metadata is carried over from the loaded playlist; only the
                                // track lists come from the resource arrays.
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.copyright = playlist.copyright;
                                result = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander takes precedence over any result it built, so a
                    // cancelled expansion is never stored or saved.
                    if ((expander != null) && (expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (result != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then currentPlaylist is replaced and
                        // receivers are notified.
                        AudioService.onPlaylistExpanded(result);
                        if (result != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCASTED_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            //noinspection ConstantConditions
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveItems)
                        {
                            // Saving runs in the same worker call, so a SAVED or ERROR_SAVING
                            // broadcast follows the EXPANDED one.
                            savePlaylist(result, filename);
                        }
                    }
                    else if (!cancelled)
                    {
                        // Reached when no result was built and the cancel flag is clear.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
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
                // savePlaylist checks for a missing playlist or filename and reports ERROR_SAVING
                // itself.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the read completes and the file is fresh enough; otherwise it
     * returns null. If read reports cancelled without throwing, the status stays LOADING; a failed
     * read is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist result = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null)
        {
            try
            {
                // Taken before the read, so time spent reading does not count toward the file's
                // age.
                long currentTime = System.currentTimeMillis();
                playlistFile.read(this, filename);
                if ((!playlistFile.isCancelled()) && (!playlistFile.isFailed()))
                {
                    long fileAge = currentTime - playlistFile.timestamp;
                    // A max age of 0 or less accepts any age. Otherwise the age must lie between 0
                    // and the limit: with the one-day default of 86,400,000 ms, a file stamped two
                    // hours earlier (age 7,200,000) is FRESH, while one stamped in the future
                    // (negative age) is STALE.
                    if ((maxAgeMilliSecs <= 0) || ((fileAge >= 0) && (fileAge <= maxAgeMilliSecs)))
                    {
                        result = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistFile.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException exNotFound)
            {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist savedPlaylist, String saveFilename)
    {
        // A missing playlist or filename fails before any file object is made, leaving
        // playlistFile as it was.
        if ((savedPlaylist == null) || (saveFilename == null) || ("".equals(saveFilename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing playlistFile means onDestroy sees this save's file, and with status SAVING it
        // does not flag it cancelled.
        playlistFile = new Playlist.PlaylistFile(savedPlaylist);
        if (playlistFile == null)
        {
            return;
        }
        try
        {
            playlistFile.write(this, saveFilename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCASTED_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, saveFilename);
            //noinspection ConstantConditions
            broadcastManager.sendBroadcast(broadcastIntent);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
        }
    }

    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        // Counts EXPANDING as loading too.
        return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        // True for EXPANDING as well as SAVING.
        return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
    }
}
