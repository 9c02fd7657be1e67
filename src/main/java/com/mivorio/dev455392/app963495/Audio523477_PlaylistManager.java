/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread. The jobs are loading
 * a playlist file, expanding the shared playlist with tracks from string-array resources, and
 * saving it, and each reports back through local broadcasts. A static field carries the playlist
 * from one job to the next, so the result of a LOAD or EXPAND becomes the input of a later EXPAND
 * or SAVE. Each status change is kept in a field and in a private preferences file, which the
 * static status queries read from other components. A cancel is handled in onStartCommand on the
 * main thread, where it flags the running loader or expander and stops the service, because the
 * worker would only reach a queued cancel after the current job ends.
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

public class Audio523477_PlaylistManager extends IntentService
{
    private static final String ACTION_PREFIX = "com.mivorio.dev455392.app963495.Audio523477.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev455392.app963495.PlaylistManager.extra.";

    /**
     * Private preferences file that holds only the last status under PLAYLIST_STATUS_KEY;
     * setStatus writes it and readStatus reads it.
     */
    private static final String PREFS_FILENAME = "com.mivorio.dev455392.app963495.Audio523477.PlaylistManager";
    private static final String PLAYLIST_STATUS_KEY = "STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String PLAYLIST_STATUS_DEFAULT = PlaylistStatus.UNKNOWN.name();

    /**
     * Default maximum file age for a LOAD whose intent has no max-age extra. createLoadIntent
     * always sets 0 instead, which turns the age check off.
     */
    private static final long EXPIRY_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile. It holds the reader during a load and the writer during a save.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Outlives each service instance. It is set before each LOADED or EXPANDED broadcast, so
     * receivers and later EXPAND or SAVE jobs see the newest playlist.
     */
    private static Playlist sharedPlaylist;
    
	private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the last value passed to setStatus; broadcasts copy it into their status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL and never cleared. Once it is set, any later LOAD or EXPAND in this
     * instance that gets past its input checks reports itself cancelled.
     */
    private volatile boolean cancelled = false;

    public Audio523477_PlaylistManager()
    {
        super("Audio523477_PlaylistManager");
    }

    /**
     * Reads the persisted status, so any component can ask without a reference to the service
     * instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
    public void onDestroy()
    {
        // A save in progress is left running so the file write is not cut off. A load or expansion
        // that is still pending or running is flagged to stop.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// The status is set before any check, so readers of the preferences see LOADING
				// while the read runs.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, EXPIRY_MILLISECS);
				// loadPlaylist is skipped for a null or empty name, and the same test on the next
				// line then reports ERROR_LOADING. A null name gets no filename extra.
				Playlist playlist = (filename == null || "".equals(filename)) ? null : loadPlaylist(filename, maxAgeMillisecs);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					// Checked after the load returns. A load cancelled mid-read returns null with
					// the status still LOADING, so without this branch it would be broadcast as
					// NOT_LOADED.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist == null)
				{
					// Reached for the STALE, NOT_FOUND and ERROR_LOADING outcomes of loadPlaylist;
					// the status extra tells receivers which one happened.
					Intent localIntent = new Intent();
					localIntent.setAction(PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_STATUS, status.name());
					localIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(localIntent);
				}
				else
				{
					if (playlist != null)
					{
						Intent localIntent = new Intent();
						localIntent.setAction(PLAYLIST_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is published before the broadcast, so a receiver can fetch
						// it with getSharedPlaylist and match it against the id extra.
						setSharedPlaylist(playlist);
						localIntent.putExtra(EXTRA_FILENAME, filename);
						localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(localIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
			    setStatus(PlaylistStatus.EXPANDING);

                String playlistId = null;
                Playlist input = null;
                Playlist playlist = null;

                // EXPAND works only on the shared playlist, such as one left by an earlier LOAD or
                // EXPAND. Without one it ends in the final else with ERROR_EXPANDING and no
                // extras.
                input = getSharedPlaylist();
                if (input != null) {
                    playlistId = input.id;

                    // Each id must name a string array, because getStringArray throws
                    // Resources.NotFoundException for an id that does not, such as the default 0.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty name turns saving off but a null name does not. The flag can be
                    // true with a null filename, and savePlaylist then ends in ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, input.id);
                    } else {
                        if (input != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                String[] files = null;
                                String[] titles = null;
                                String[] descriptions = null;
                                String[] trackTypes = null;

                                // Stored in the field before the long addTracks and build calls,
                                // so onStartCommand or onDestroy can cancel it while they run.
                                expander = new Playlist.PlaylistExpander(input.id, input.title);
                                if (expander != null) {
                                    files = resources.getStringArray(filesId);
                                    titles = resources.getStringArray(titlesId);
                                    descriptions = resources.getStringArray(descriptionsId);
                                    trackTypes = resources.getStringArray(trackTypesId);

                                    // The expander gets the input's id and title through its
                                    // constructor and the rest of the metadata here; the tracks
                                    // are the only data taken from the resources.
                                    expander.description = input.description;
                                    expander.author = input.author;
                                    expander.imageUrl = input.imageUrl;
                                    expander.copyright = input.copyright;

                                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancel that lands during addTracks or build is seen here. When the
                    // cancelled flag was already handled above, the next branch does not report a
                    // null playlist again, because it requires !cancelled.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null && !cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast and before the shared playlist
                        // is replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setSharedPlaylist(playlist);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }

                        // The save uses the expanded playlist directly and runs within this job,
                        // so the status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Writes whatever playlist is shared when this job runs, so a SAVE queued after an
				// EXPAND writes the expanded version. A null playlist ends in ERROR_SAVING.
				savePlaylist(Audio523477_PlaylistManager.getSharedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
			    // handled in onStartCommand
            }
        }
    }

	/**
	 * Returns a playlist only when the file was read, was neither cancelled nor failed, and is
	 * fresh enough. Every other path returns null and leaves the reason in the status, except a
	 * cancelled read, which leaves LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
	    Playlist playlist = null;
		// Kept in the field so a cancel can set its cancelReason while read or toPlaylist is running.
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
    		try
    		{
    		    // Taken before read, so the age is measured from the start of the load. Example:
    		    // with a one-day limit (86,400,000 ms), a timestamp 90,000,000 ms old is STALE. A
    		    // timestamp in the future (negative age) is STALE too.
    		    final long now = System.currentTimeMillis();
    		    loader.read(this, filename);
    		    if (!loader.isCancelled() && !loader.isFailed()) {
                    final long fileAge = (now - loader.timestamp);
                    // a non-positive maximum age accepts any file
                    if ((maxAgeMillisecs > 0) && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // AudioService hears of a fresh load before onHandleIntent broadcasts it.
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
    		    } else if (loader.isFailed()) {
    		        setStatus(PlaylistStatus.ERROR_LOADING);
    		    }
    		}
    		catch (FileNotFoundException e)
    		{
    			// FileNotFoundException is caught first because it is an IOException; the reverse
    			// order would not compile.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch (IOException e)
    		{
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
		}
		return playlist;
	}

	/**
	 * Ends in ERROR_SAVING with an error broadcast for a null playlist, a null or empty name, or
	 * an IOException from the write. Only success returns early and skips those last two steps.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
	    if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		// Replaces the reader held in the field. A CANCEL during the write sets cancelReason
    		// on this writer, while onDestroy leaves it alone because the status is SAVING.
    		loader = new Playlist.PlaylistFile(playlist);
    		if (loader != null) {
        		try
        		{
        			loader.write(this, filename);
        			setStatus(PlaylistStatus.SAVED);
        			Intent localIntent = new Intent();
        			localIntent.setAction(PLAYLIST_SAVED);
        			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			localIntent.putExtra(EXTRA_FILENAME, filename);
        			broadcastManager.sendBroadcast(localIntent);
        			return;
        		}
        		catch (IOException e)
        		{
        			e.printStackTrace();
        		}
    		} else {
    			return;
    		}
	    }
        
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes the preferences file before returning, so the stored status is on disk by the
	 * time the next step runs.
	 */
	private void setStatus(PlaylistStatus status)
	{
        this.status = status;
        
        SharedPreferences prefs = this.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_STATUS_KEY, status.name());
                editor.commit();
            }
        }
	}

	/**
	 * Returns UNKNOWN when nothing has been stored. valueOf throws for any string that is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_KEY, PLAYLIST_STATUS_DEFAULT));
		}
		return status;
	}

	/**
	 * The status extra comes from the field, so callers must call setStatus first. The filename
	 * and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
        Intent localIntent = new Intent();
        localIntent.setAction(ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

	/**
	 * A max age of 0 makes loadPlaylist skip the staleness test, so a file of any age loads.
	 * Without this extra, LOAD would apply the one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio523477_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
    
    static Playlist getSharedPlaylist()
    {
    	return sharedPlaylist;
    }
    
    static void setSharedPlaylist(Playlist playlist)
    {
    	Audio523477_PlaylistManager.sharedPlaylist = playlist;
    }
    
    /**
     * Runs on the main thread as each intent arrives and before it is queued, so a CANCEL reaches
     * a job that is still running instead of waiting behind it.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null) {
					loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still handed to super and queued, and onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
