/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread,
 * reporting progress through a status value and results through local broadcasts. Every status
 * change is written to private SharedPreferences as well as to a field, so the static getStatus,
 * isLoading, isExpanding and isSavingOrExpanding helpers can read it through any ContextWrapper. A
 * LOAD sets the shared static currentPlaylist; EXPAND replaces it with an expanded copy, and SAVE
 * writes it to a file. CANCEL is acted on in onStartCommand on the main thread: it sets a flag and
 * cancels the active loader or expander so that the running job can stop early.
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

public class Audio523452_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by CANCEL and never cleared, so every later job handled by this service instance sees
	 * it.
	 */
	private volatile boolean cancelled;	
	/**
	 * Static, so the playlist outlives each service instance and is shared by all callers of
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio523452_PlaylistManager() {
		super("Audio523452_PlaylistManager");
	}
	
	/**
	 * Updates the field and persists the enum name with commit, which writes synchronously, so the
	 * stored status is in place before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev455392.app963495.Audio523452.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra carries the current status, so setStatus must run first for the error kind
	 * to be right; the file name and playlist id are added only when non-null.
	 */
	private void broadcastError(String configFileName, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev455392.app963495.Audio523452.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev455392.app963495.PlaylistManager.extra.STATUS", status.name());
		if (configFileName != null) {
			broadcastIntent.putExtra("com.mivorio.dev455392.app963495.PlaylistManager.extra.FILENAME", configFileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev455392.app963495.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);		
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// Cancel the current load operation, if any
		// (We allow save operations to complete, but attempt
		// to cancel load and expand operations)
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.cancelReason = Playlist.PlaylistFile.CancelReason.STOPPED;
			}
		}
		
		// Cancel any playlist-expanding operation
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If it's a cancel request, handle it here
		// rather than waiting for the queue.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev455392.app963495.Audio523452.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.cancelReason = Playlist.PlaylistFile.CancelReason.STOPPED;							
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf ends the service and leads to onDestroy; the CANCEL intent still goes
				// to super and is queued, and onHandleIntent then ignores it.
				stopSelf();				
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Reads the last persisted status; with nothing stored, the result is UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev455392.app963495.Audio523452.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {			
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(
						prefs.getString(
								"STATUS", 
								PlaylistStatus.UNKNOWN.name()));
			}	
		}

		return status;		
	}
	
	/**
	 * True for LOADING and EXPANDING, so an expansion also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		boolean isLoading = false;
		final PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING) {
			isLoading = true;
		}
		return isLoading;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		boolean isExpanding = false;
		final PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			isExpanding = true;
		}
		return isExpanding;
	}
	
	/**
	 * True for SAVING and EXPANDING; every other state, LOADING included, gives false.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean isSaving = false;
		final PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING) {
			isSaving = true;
		}
		return isSaving;
	}	
	
	/**
	 * Shared prefix of this service's action and broadcast names.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev455392.app963495.Audio523452.PlaylistManager.";
	}
	
	/**
	 * Loads a playlist file from storage
	 * @param fileName local file name for playlist configuration file
	 * @param maxAge (in milliseconds) - 0 or less = load regardless of age, else if file is older, return null
	 * @return the loaded Playlist object, or null
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		// Each call creates a new loader in the field, so onDestroy and CANCEL reach the read now
		// in progress.
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// now is taken before the read, so the file age does not include the read time.
				long now = System.currentTimeMillis();
				playlistLoader.read(this, fileName);
	            // When cancelled, this returns null without changing status. The status stays
	            // LOADING. A failed read is ERROR_LOADING.
	            if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
	            	if (playlistLoader.isFailed()) {
	            		setStatus(PlaylistStatus.ERROR_LOADING);
	            	}
	            	// The file load was cancelled for some reason - don't set
	            	// status to NOT_FOUND or ERROR_LOADING.
	            	return playlist;
	            }
	            final long fileAge = now - playlistLoader.timestamp;
	            // A maxAge of 0 or less skips the age check. Example: now 10000, timestamp 4000
	            // and maxAge 5000 give an age of 6000, so the status is STALE and null is
	            // returned; a timestamp in the future gives a negative age and is STALE too.
	            if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
		            playlist = playlistLoader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told of the playlist here, before onHandleIntent stores it
					// in currentPlaylist.
					AudioService.onPlaylistLoaded(playlist);
	            } else {
	            	setStatus(PlaylistStatus.STALE);
	            }					
			} catch (FileNotFoundException e1) {
				// A missing file is NOT_FOUND, while other I/O errors are ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e1) {
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);	
			}
		}
		return playlist;		
	}
	
	/**
	 * Every failure path ends at ERROR_SAVING plus an error broadcast: a null playlist, a null or
	 * empty file name, or an IOException. Success returns early after SAVED.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			// SAVING also tells onDestroy not to cancel this loader.
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistFile(playlist);			
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.write(this, fileName);	
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev455392.app963495.Audio523452.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev455392.app963495.PlaylistManager.extra.FILENAME", fileName);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);		
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * maxAge 0 forces a load regardless of file age; an intent without this extra uses one day
	 * instead.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent result = new Intent("com.mivorio.dev455392.app963495.Audio523452.PlaylistManager.action.LOAD", null, context, Audio523452_PlaylistManager.class);
		result.putExtra("com.mivorio.dev455392.app963495.PlaylistManager.extra.FILENAME", fileName);
		result.putExtra("com.mivorio.dev455392.app963495.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
		
			final String action = intent.getAction();
	
			if ("com.mivorio.dev455392.app963495.Audio523452.PlaylistManager.action.LOAD".equals(action)) {					
				// LOADING is persisted first, so isLoading reports true for the whole job.
				setStatus(PlaylistStatus.LOADING);
				final String configFileName = intent.getStringExtra("com.mivorio.dev455392.app963495.PlaylistManager.extra.FILENAME");	
				final long maxAge = intent.getLongExtra("com.mivorio.dev455392.app963495.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				// Try to load the playlist from the configuration file
				Playlist configPlaylist = null;
				if (configFileName != null && !"".equals(configFileName)) {
					configPlaylist = loadPlaylist(configFileName, maxAge);			
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(configFileName, null);
					return;
				}
	
				// If cancelled while loading, broadcast error and return.
				// Also, if either loader was cancelled, return.
				if (cancelled || 
					(playlistLoader != null && playlistLoader.isCancelled()) || 
					(playlistExpander != null && playlistExpander.isCancelled())) {
					// The expander checked here can be one left from an earlier EXPAND on this
					// instance, since the field is not reset.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(configFileName, null);
					return;
				}
				
				if (configPlaylist != null) {
					// Broadcast a playlist loaded event
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev455392.app963495.Audio523452.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is set before the broadcast so that receivers can read it
					// through getCurrentPlaylist.
					currentPlaylist = configPlaylist;
					broadcastIntent.putExtra("com.mivorio.dev455392.app963495.PlaylistManager.extra.FILENAME", configFileName);
					broadcastIntent.putExtra("com.mivorio.dev455392.app963495.PlaylistManager.extra.PLAYLIST_ID", configPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
				
				// The playlist was not loaded, so broadcast that
				// together with the current status.
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev455392.app963495.Audio523452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
				// ERROR_LOADING.
				broadcastIntent.putExtra("com.mivorio.dev455392.app963495.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.mivorio.dev455392.app963495.PlaylistManager.extra.FILENAME", configFileName);			
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
				
			} else if ("com.mivorio.dev455392.app963495.Audio523452.PlaylistManager.action.EXPAND".equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Get the current playlist to expand
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				
				// Get the array resource IDs so we can expand the playlist 
				final int filesResId = intent.getIntExtra("com.mivorio.dev455392.app963495.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.mivorio.dev455392.app963495.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.mivorio.dev455392.app963495.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.mivorio.dev455392.app963495.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String configFileName = intent.getStringExtra("com.mivorio.dev455392.app963495.PlaylistManager.extra.FILENAME");							
				// "".equals(null) is false, so a missing file name with the save flag set still
				// reaches savePlaylist, which then reports ERROR_SAVING.
				final boolean save = !"".equals(configFileName) && 
						intent.getBooleanExtra("com.mivorio.dev455392.app963495.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				// Expand the current playlist
				Playlist expandedPlaylist = null;
				// When already cancelled, the error is broadcast here and no expansion runs; the
				// null result then skips the error branch below, because cancelled is true.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					final Resources res = getResources();
					if (res != null) {
						// Load playlist data from resources
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);									
						if (playlistExpander != null) {								
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);	
							final String[] trackTypes = res.getStringArray(trackTypesResId);

							// The expanded playlist keeps the current playlist's description, author,
							// imageUrl and copyright.
							playlistExpander.description = playlist.description;
							playlistExpander.author = playlist.author;
							playlistExpander.imageUrl = playlist.imageUrl;
							playlistExpander.copyright = playlist.copyright;
							
							expandedPlaylist = playlistExpander
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				
				// If the expander was cancelled, broadcast error and return.
				if ((playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// Update status and broadcast result
				if (expandedPlaylist != null) {
					// The order is: status, then AudioService, then currentPlaylist, then the
					// broadcast. The optional save that follows moves the status on to SAVED or
					// ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					// Broadcast a playlist expanded event
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev455392.app963495.Audio523452.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra("com.mivorio.dev455392.app963495.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
					// Save the playlist after expanding it, if requested
					if (save) {								
						savePlaylist(expandedPlaylist, configFileName);							
					}
				} else if (!cancelled) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
					
				return;
				
			} else if ("com.mivorio.dev455392.app963495.Audio523452.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again itself; a null currentPlaylist leads to
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String configFileName = intent.getStringExtra("com.mivorio.dev455392.app963495.PlaylistManager.extra.FILENAME");							
				savePlaylist(currentPlaylist, configFileName);									
				
			} else if ("com.mivorio.dev455392.app963495.Audio523452.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation happens in onStartCommand, skip it here.
			}
		}
	}
}
