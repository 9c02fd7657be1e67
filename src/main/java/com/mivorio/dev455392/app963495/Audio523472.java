/*
 * Shows one audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback by sending intents to a bound AudioService while its local
 * broadcasts keep the seek bar, times and title in step. The playlist is either built from
 * resource arrays in onCreate or, when those arrays are expandable, obtained from
 * Audio523472_PlaylistManager, which is asked to load, expand or save it and whose broadcasts
 * PlaylistManagerReceiver handles. The playlist field and the audioService reference are the
 * shared state most methods read; isPlayingCurrentPlaylist decides whether service events and
 * controls act on this screen. onStart binds the service and registers the receivers and onStop
 * saves, unbinds and unregisters them, so the two must stay balanced. Context-menu actions set a
 * track as a ringtone, notification or alarm sound after a write-settings and storage permission
 * chain, share it, manage its cache entry, or fetch metadata for a track-info dialog.
 */
package com.mivorio.dev455392.app963495;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev455392.app963495.Playlist.RepeatMode;
import com.mivorio.dev455392.app963495.Playlist.ShuffleMode;
import com.mivorio.dev455392.app963495.Playlist.UpdateMode;

import java.io.File;
import java.io.IOException;

/**
 * Receives clicks from the control buttons through onClick, and track taps and context-menu
 * requests from AudioListAdapter through onTrackSelected and onCreateTrackContextMenu.
 */
public class Audio523472 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
        {

    /**
     * Request codes for the storage permission; each is also stored in pendingPermissionRequest
     * and maps to one RingtoneManager type in requestSaveTrack and onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_RINGTONE_AUDIO_FILE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_AUDIO_FILE = 2;
    private static final int PERMISSION_REQUEST_ALARM_AUDIO_FILE = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * the pending ringtone request.
     */
    private static final int WRITE_SETTINGS = 50;

    /**
     * Ids passed to showDialog; onCreateDialog builds and onPrepareDialog fills the dialog for
     * each.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups
    private static final int ID_RINGTONE = 1;
    /**
     * Each context-menu entry uses one of these as its group id and the track position as its item
     * id, so onContextItemSelected reads the action from the group and the track from the item id.
     */
    private static final int ID_NOTIFICATION = 2;
    private static final int ID_ALARM = 3;
    private static final int ID_SHARE = 4;
    private static final int ID_INFO = 6;
    /**
     * These cache and playback groups are handled in onContextItemSelected alongside the info,
     * ringtone, notification, alarm and share groups.
     */
    private static final int ID_CACHE_AND_PLAY = 11;
    private static final int ID_ADD_TO_CACHE = 12;
    private static final int ID_CANCEL_CACHE = 13;
    private static final int ID_PLAY = 14;
    private static final int ID_PLAY_CACHED = 15;
    private static final int ID_PAUSE = 16;
    private static final int ID_STOP = 17;
    private static final int ID_RESET = 18;
    private static final int ID_DELETE_FROM_CACHE = 19;

    /**
     * File name passed to the playlist manager for load, expand and save, so all three work on the
     * same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio523472_playlist.json";
    /**
     * On cache-service connection this file is merged first, then the database named below is
     * opened.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final String AUDIO_CACHE_DBNAME = "Audio523472_cache.dat";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000; used as the maximum playlist age
     * when loading.
     */
    private static final long ONE_DAY = 86400000L;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist this screen shows; replaced when the manager broadcasts a loaded or expanded
     * playlist, and swapped for the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays call for expansion; only then does the screen load, refresh
     * and save through the playlist manager.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once both the service and the playlist are ready;
     * onServiceConnected and updateList clear it after one attempt.
     */
    private boolean autoPlayPending;
    private boolean retainedInstance;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Null until onCreateOptionsMenu runs, and kept null when refresh is not offered, so refresh
     * animation calls must check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was asked for before the menu item existed;
     * onCreateOptionsMenu then starts it, and the flag is saved across rotation.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item.
     */
    private boolean refreshAvailable;
    /**
     * -1 means not yet read; onCreate fills it from LaunchConfig, and it is passed when looking up
     * the app name for share text.
     */
    int defaultColor = -1;
    private TaskHolder taskHolder;
    /**
     * -1 means no request in flight; these two carry the request type and track index across the
     * permission dialog, the settings screen and the permission result.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemIndex = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is kept and reused by showToast, so a new message replaces the one showing instead
     * of queuing behind it.
     */
    private Toast toast = null;

    private int toolbarColor;
    /**
     * Initial tint values until applyThemeColors replaces them from the toolbar theme or the
     * swatch colour.
     */
    private int defaultIconColor = -536870913;
    private int accentIconColor = -536870913;
    /**
     * Looked up again by refreshPlaybackUi and cleared in onStop; the progress updater and
     * broadcast handler skip their seek-bar work while it is null.
     */
    private SeekBar seekBar;
    /**
     * serviceBound is set once the connection arrives; bindRequested is set when bindService is
     * called, so onStart does not bind twice and onStop unbinds even if the connection has not
     * arrived yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * Feature switches that gate which entries onCreateTrackContextMenu adds and which actions
     * onContextItemSelected performs.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Views cached on first use by the setters below; trackTitleView is cleared in playTrack and
     * onStop so that refreshPlaybackUi treats the title as not yet shown.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Taken from the binder in onServiceConnected and dropped in onDestroy, so most callers check
     * it for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; saved across
     * rotation and compared with the "no track" string to decide whether a title is already shown.
     */
    private String statusText;
    /**
     * True while the track-info dialog should be visible; saved across rotation and cleared by the
     * dialog's OK and cancel handlers.
     */
    boolean trackInfoShowing;
    /**
     * Toggled on each blink tick so the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Used to post dialog changes from task callbacks so they run as a separate message on this
     * handler's thread.
     */
    private final Handler handler = new Handler();
    private int initialRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; played once the
     * service and playlist are both ready, then reset to -1.
     */
    private int autoPlayTrackIndex = -1;
    private CacheSyncTask cacheSyncTask;

    /**
     * View inflated for the track-info dialog; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    View trackInfoView;
    /**
     * Vertical scroll of the track-info text, saved across rotation and restored after the dialog
     * lays out.
     */
    int trackInfoScrollY;
    /**
     * Track-info texts shown by onPrepareDialog; an empty or null value hides that section of the
     * dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched; non-null while the progress dialog is up, and saved so
     * the fetch can restart after rotation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * URI of the last item whose metadata lookup failed; isNewHtml compares against it to skip
     * repeating a failed live-stream lookup.
     */
    volatile String lastBadHtml;

    /**
     * Lower-cases "Audio" and appends the suffix, giving "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Shared by all instances of this activity because it is static.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Delegates the reachability check to the shared ParentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Parent class names come from a string-array resource rather than being written into the
     * code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        // Layout for the list and the stub that holds the music controls.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // Returning false leaves window colouring to the superclass defaults.
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity () {
        return false;
	}
	
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio523472_activity_title);
    }

    /**
     * Overridden with an empty body so the superclass's leave-hint handling does not run for this
     * screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores the request before checking, because the rationale dialog callbacks and
     * onRequestPermissionsResult run later and read the stored values rather than these arguments.
     */
    private void requestSaveTrack(int requestType, int trackIndex) {
        pendingPermissionRequest = requestType;
        pendingItemIndex = trackIndex;

        // Without write access to external storage the work cannot proceed here; the request is
        // handed to the system or explained first.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user; after the user
                // sees the explanation, try again to request the permission.

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Positive asks for the permission using the stored request type
                                // as the request code, so onRequestPermissionsResult can tell
                                // which sound type was wanted.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio523472.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    // Negative or any other button abandons the request and clears
                                    // both pending values.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Dismissing the dialog without a button also clears the pending
                            // request.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                            }
                        });

            } else {

                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
            // Returns without setting anything; the ringtone is set later from
            // onRequestPermissionsResult if the permission is granted.
            return;
        }

        // Permission has already been granted; do the work
        switch (requestType) {
            case PERMISSION_REQUEST_RINGTONE_AUDIO_FILE:
                setRingtoneForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSION_REQUEST_NOTIFICATION_AUDIO_FILE:
                setRingtoneForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSION_REQUEST_ALARM_AUDIO_FILE:
                setRingtoneForItem(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        // Clears the pending pair so a later result or settings return does not repeat the
        // request.
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the maximum age
     * in milliseconds; the outcome arrives as a broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxPlaylistAge) {
        Intent playlistIntent = new Intent(
                "com.mivorio.dev455392.app963495.Audio523472.PlaylistManager.action.LOAD",
                null, this, Audio523472_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev455392.app963495.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.mivorio.dev455392.app963495.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        startService(playlistIntent);
    }

    /**
     * True only when the service is bound, this screen has a playlist, and the service holds the
     * same playlist; controls and service broadcasts act on this screen only when it is true.
     */
    protected boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * On API 23 and later the user must grant write-settings access explicitly; earlier versions
     * report true unconditionally.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as having telephony; only a reported PHONE_TYPE_NONE
     * counts as no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telMan = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows a progress spinner in the refresh item; if the menu has not been created yet, the flag
     * records the request so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Removes the spinner if the item exists and clears the pending flag in either case.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshInProgress = false;
    }

    /**
     * Rebuilds the playback controls from the service's state; when the service is not playing
     * this playlist, everything is reset to a stopped, empty display.
     */
    private void refreshPlaybackUi() {
        // Looked up every time because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Seeking is allowed only when the service is playing this screen's playlist.
            if (audioService != null && isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(true);

                boolean trackLoaded = audioService.isTrackLoaded();
                if (trackLoaded) {
                    // The seek bar's range is the track duration as the service reports it, so
                    // progress values are in the same units as getCurrentPosition.
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is shown only when there is none yet, it is blank, or it
                    // still reads "no track". A title from a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.length() == 0 ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 from the service means no position yet; the bar and time are then shown
                    // at zero.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(AudioUtil.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 is shown as "0:00".
                    String totalTimeText = duration != -1 ?
                            AudioUtil.formatTime(duration) : "0:00";
                    setTotalTimeText(totalTimeText);
                    // Starts the once-a-second progress updater only while playing; the updater
                    // reposts itself for as long as playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // A playlist that matches but has no loaded track shows an empty bar.
                    seekBar.setProgress(0);
                }

                // Set up the listener for Seeking
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // The time label follows the drag even if no seek was sent.
                            setCurrentTimeText(AudioUtil.formatTime(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Play and pause visibility follow the service's playing state.
                updatePlayButtons(audioService.isPlaying());
            } else {
                // Not playing this playlist: disable the bar, zero both times, show "no track",
                // stop any pause blink and redraw the list so no track stays highlighted.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopStatusBlink();
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Caches the view on first use; if the layout has no such view the text is silently dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated before the view lookup so saved state and the title checks stay
     * correct even when the view is missing.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Marks the track as current in the playlist, then asks the service to play it; without a
     * bound service only the index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item comes from the adapter; a missing adapter or item stops here without starting
        // playback.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ?
                adapter.getItem(trackIndex) : null;
        if (audioItem != null) {
            if (audioService != null) {
                // Hands the service this screen's playlist, resets its play counter and turns off
                // auto-resume before the play intent is sent.
                audioService.setPlaylist(playlist);
                audioService.playCounter = 0;
                audioService.setAutoResume(false);

                // Create the service intent
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                // The service reads the track index from this extra.
                intent.putExtra("com.mivorio.dev455392.app963495.extra.TRACK_INDEX", trackIndex);

                // Start the service
                startService(intent);

                // Clearing the cached view makes refreshPlaybackUi take the service's now-playing
                // text as the title.
                trackTitleView = null;

                // Bind to the service
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Handles binding to the audio service: takes the service reference, refreshes the controls,
     * reconciles the two playlists and carries out any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder iservice) {
            // The service is obtained through the binder's serviceRef; later code checks the
            // result for null.
            audioService = (AudioService) ((ServiceBinder) iservice).serviceRef.get();

            serviceBound = true;
            // The controls are redrawn first so the blinker check below sees a fresh state.
            refreshPlaybackUi();

            // Make sure the blinker is turned on if we're paused
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.State.Paused) {
                if (statusBlinker != null) {
                    statusBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives this screen's playlist.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playCounter = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                    audioService.playCounter = 0;
                    audioService.setAutoResume(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }
                
                // An auto-play index from the launching intent wins over the generic pending flag;
                // both are cleared after one attempt.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are drawn from the saved preferences, not from either playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; bindRequested stays set so onStop still unbinds.
        public void onServiceDisconnected(ComponentName classname) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; the flag and reference let context-menu actions call it
     * directly instead of sending intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder iservice) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iservice).serviceRef.get();

            cacheBound = true;
            // The cache file is merged before the cache database is opened.
            audioCacheService.mergeCache(AUDIO_CACHE_FILENAME);
            audioCacheService.openCache(AUDIO_CACHE_DBNAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Loss of the connection also drops the task holder.
            cacheBound = false;
            taskHolder = null;
        }
    };

    /**
     * Runnable run by BlinkHelper; each run flips the current-time view between visible and
     * invisible, and does nothing until that view has been cached.
     */
    private BlinkHelper statusBlinker = new BlinkHelper(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ?
                        View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    }
    );

    /**
     * Stops blinking and leaves the time visible; skipped when the time view has not been cached,
     * since there is nothing to restore.
     */
    private void stopStatusBlink() {
        if (statusBlinker != null && currentTimeView != null) {
            statusBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the bar and current time once a second while the service is playing, and stops
     * rescheduling itself when playback stops or the service or seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {   // Used to update progress while playing
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        // Update the progress bar
                        seekBar.setProgress(position);
                        setCurrentTimeText(AudioUtil.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Are we still playing?  If so, update again in one second
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Sets up the controls, the list and the playlist, restoring track-info and refresh state from
     * a saved bundle; service binding happens later in onStart.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio523472_activity_title);
        // The music controls live in a stub; it is replaced by the music_controls layout when
        // present.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Load the music controls layout
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated view keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);

            View musicControls = stub.inflate();

            // If inflation produced no view, the stub is hidden so no empty space remains.
            if (musicControls == null) {
                // Hide the container if we could not get a view
                stub.setVisibility(View.GONE);
            }
        }

        // Add button listeners
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Set up the list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the -1 sentinel triggers the lookup.
        if (defaultColor == -1) {
            defaultColor = LaunchConfig.getDefaultColor(this);
        }

        // Becomes true when a metadata fetch was in progress at save time; it also makes the
        // playlist load below use a maximum age of zero.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved item means the progress dialog was showing; the platform's managed dialogs
            // bring it back and onPrepareDialog restarts the fetch.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text into the view as well as the field.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Refresh and expandability flags are restored so the menu and animation match the
            // state before rotation.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent did not ask for a track to start.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is not already loading, this call decides how to obtain the playlist;
        // otherwise the running load will broadcast its result.
        if (!Audio523472_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio523472_track_types, R.array.Audio523472_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // Max age is one day normally, but zero while a track-info dialog is showing or
                // being fetched; for example a fresh start passes 86,400,000.
                long maxPlaylistAge = !trackInfoShowing && !gettingTrackInfo ? ONE_DAY : 0L;
                loadPlaylist(maxPlaylistAge);
            } else {
                // Build the static playlist from the resource arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.baseName = "Audio523472/playlist_963495_455392_523472";
                Playlist.PlaylistExpander staticExpander = expander.addTracks(this,
                        R.array.Audio523472_track_files,
                        R.array.Audio523472_track_titles,
                        R.array.Audio523472_track_descriptions,
                        R.array.Audio523472_track_types);
                staticExpander.updateMode = UpdateMode.AUTOMATIC;
                staticExpander.shuffleMode = getShuffleMode();
                staticExpander.repeatMode = getRepeatMode();
                staticExpander.activityName = getClass().getName();
                playlist = staticExpander.build();
                updateList();
            }
        } else {
            // A load is already under way: on a fresh start the flags are computed here, while
            // after rotation the restored flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = refreshAvailable = Playlist.isExpandable(
                        this, R.array.Audio523472_track_types, R.array.Audio523472_track_files);
            }
            // Shows the refresh spinner if the manager is currently expanding.
            if (Audio523472_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Make sure that the volume keys work for media playback
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        // Loads the content ad into the content ad layout.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.Placement.CONTENT);

        // The display rotation at creation is recorded.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            initialRotation = defaultDisplay.getRotation();
        }

        // -1 tells applyThemeColors to derive the icon colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Saves state across a screen rotation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Written only when a fetch is in progress; onCreate treats its presence as "getting track
        // info".
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);

        // The dialog's scroll position is captured only while the dialog is showing; otherwise the
        // last stored value is not written.
        if (trackInfoShowing) {
            if (trackInfoView != null) {
                View s = trackInfoView.findViewById(R.id.scrollview);
                if (s != null) {
                    trackInfoScrollY = s.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Key names must match the reads in onCreate.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshAvailable);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Picks the default and accent icon colours and applies them to the controls; -1 means derive
     * the default from the toolbar theme, any other value is used directly.
     */
    private void applyThemeColors(int navBarColor) {
        if (navBarColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                // With no toolbar theme attribute the previous default colour is kept.
                defaultIconColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            defaultIconColor = navBarColor;
        }
        // Accent starts equal to the default and is replaced from the toolbar theme when one
        // exists, with the default as that lookup's fallback.
        accentIconColor = defaultIconColor;

        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            accentIconColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), defaultIconColor);
        }

        // Play, pause, previous, next and the time and title texts use the default colour; shuffle
        // and repeat use the accent colour.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(defaultIconColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(defaultIconColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(defaultIconColor);
        }
    }

    /**
     * -1 for the toolbar colour means no swatch colour; otherwise it paints the music controls
     * background. The navigation colour is passed on to recolour the icons.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int navBarColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(navBarColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For expandable playlists, returning to the screen picks up work done while away: an expanded
     * result triggers a new expansion, a saved one is reloaded with a one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio523472_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY);
            }
        }
    }

    /**
     * Binds the audio service and registers the three local receivers; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Create the service connection if it has not yet been created
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding is skipped when already bound or when a bind is still pending, so repeated
        // starts do not bind twice.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent service = new Intent("com.mivorio.dev455392.app963495.audio.action.START",
                    null, this, AudioService.class);
            // Player type 0 is sent with the start action.
            service.putExtra("com.mivorio.dev455392.app963495.extra.PLAYER_TYPE", 0);
            bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for broadcasts
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app963495.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev455392.app963495.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev455392.app963495.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev455392.app963495.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev455392.app963495.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app963495.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev455392.app963495.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app963495.Audio523472.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev455392.app963495.Audio523472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev455392.app963495.Audio523472.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev455392.app963495.Audio523472.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev455392.app963495.Audio523472.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Redraws the controls from whatever service state is known at this point; a later
        // connection redraws them again.
        refreshPlaybackUi();
    }

    /**
     * Shows pause while playing and play otherwise; playback of a different playlist counts as not
     * playing.
     */
    private void updatePlayButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the track as a ringtone, notification or alarm sound through SetRingtoneService after
     * checks in this order: storage mounted, playlist present, valid index, not a live stream, and
     * telephony for the ringtone type only.
     */
    private void setRingtoneForItem(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    // Live streams cannot be saved as a sound file, so any sound type is refused
                    // for them.
                    if (audioItem.type.isLiveStream()) {
                        // This URI corresponds to a live-broadcast and cannot be
                        // used for a ringtone
                        String message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(Audio523472.this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // WiFi-enabled phones will not ring unless they have a cellular connection
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(Audio523472.this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist folder and the sound type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev455392.app963495.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev455392.app963495.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev455392.app963495.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(Audio523472.this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(Audio523472.this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String type = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, type);
            Toast.makeText(Audio523472.this, message, Toast.LENGTH_LONG).show();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app963495.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev455392.app963495.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int nameResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameResId);
    }

    /**
     * Attaches the playlist to the list, restores the saved scroll position and then carries out
     * any pending auto-play.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The adapter is created once with this activity as context and both listeners; later
            // calls only swap its playlist.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio523472));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences p = getPreferences(MODE_PRIVATE);
        if (p != null) {
            // Position saved by savePlaybackState, defaulting to the first row.
            int listIndex = p.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist; the pending request is cleared either way, so it is attempted at most
            // once.
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylistLoaded)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylistLoaded)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Named preferences that hold the shuffle and repeat modes; separate from the activity-private
     * preferences that hold the list position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev455392.app963495.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row, the playlist's player state and current index; -1 from
     * the layout manager, meaning no fully visible row, is stored as 0.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor e = p.edit();
                if (e != null) {
                    e.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // continues pausing.
                    e.commit();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position on every pause so updateList can restore it.
        savePlaybackState();
        retainedInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels any
     * cache sync, unbinds, unregisters the receivers and clears views cached from this start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio523472_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service, also while the connection is still pending
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Each receiver is nulled after unregistering so onStart creates and registers a new one.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next refresh looks the views up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();

    }

    /**
     * Inflates the options menu, shows or removes the share item, and keeps the refresh item only
     * when a refresh is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Keeping the item also applies a spinner that was requested before the menu existed.
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat sub-menu items that match the saved modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Set the check for the shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        MenuItem checkedItem = null;
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                // SEQUENTIAL checks the "off" item; any other mode checks the "on" item.
                checkedItem = shuffleMenu.findItem(shuffleMode ==
                        ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        // Set the check for the repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        checkedItem = null;
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                // OFF is the default; ONE_TRACK and ALL_TRACKS select their own items.
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                checkedItem = repeatMenu.findItem(menuId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The shuffle items leave handled false, so the superclass also receives them and
        // decides the return value.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat changes count as handled only when a playlist exists; otherwise the
            // superclass sees the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.refresh: {
                // Saves the list position, then expands the playlist again in the background.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share: {
                // Builds share text from the service's now-playing text and the current item's URI
                // when a track is loaded; e.g. now-playing "Song" plus a shareable URI becomes the
                // listening_to text for "Song" followed by a space and the URI.
                String shareString = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to,
                                nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (shareString.length() > 0) {
                            shareString += " ";
                        }
                        shareString += audioItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        shareString = buildShareText(playlist.getCurrentItem());
                    }
                }
                // With nothing to describe, the share text names the app instead.
                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to, LaunchConfig.getAppName(this, defaultColor));
                }
                Intent chooser = new Intent(android.content.Intent.ACTION_SEND);
                chooser.setType("text/plain");
                chooser.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(chooser);
                handled = true;
                break;
            }
            // Stop asks the service to stop and is handled even without a service.
            case R.id.stop:
                if (audioService != null) {
                    // Create the service intent
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    // Start the service
                    startService(intent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            // else we will return false below
        } else {
            return true;
        }
        return false;
    }

    /**
     * Shows an OK/Cancel dialog; both buttons call the same listener, which tells them apart by
     * the button id, and the cancel listener covers dismissal without a button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * SHUFFLE tints the current drawable with the default colour; SEQUENTIAL and any other value
     * reset the shuffle drawable and tint it with the accent colour.
     */
    private void updateShuffleIndicator(final ShuffleMode shuffleMode) {
        ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    iv.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    iv.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist and the service's playlist, redraws the
     * indicator, saves it under PLAYLIST_MODE and optionally shows a toast.
     */
    private void setShuffleMode(final ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playingPlaylist = this.audioService != null ?
                this.audioService.getPlaylist() : null;
        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled only if its order differs from this screen's, or
            // there is no screen playlist; when both are the same object, already shuffled above,
            // it is not shuffled again.
            if (shuffleMode == ShuffleMode.SHUFFLE &&
                    (playlist == null || !playingPlaylist.hasSameOrder(playlist))) {
                playingPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        // Save shuffle mode
        SharedPreferences p = getAppPreferences();
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", shuffleMode.name());
                e.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the shared toast's text is replaced and shown.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Reads the mode saved under PLAYLIST_MODE, defaulting to SEQUENTIAL; valueOf throws if the
     * stored text is not a ShuffleMode name. The playlist and service fallbacks apply only when no
     * preferences are available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences p = getAppPreferences();
        if (p != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(p.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            shuffleMode = playlist != null ? playlist.shuffleMode :
                    this.audioService != null ? this.audioService.getShuffleMode() :
                            Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; ONE_TRACK and ALL_TRACKS end with the default tint,
     * while OFF and any other value use the repeat drawable with the accent tint.
     */
    private void updateRepeatIndicator(final RepeatMode repeatMode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (repeatMode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, redraws the indicator, saves it under
     * REPEAT_MODE and optionally shows a toast.
     */
    private void setRepeatMode(final RepeatMode repeatMode, String toast) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Save repeat mode
        SharedPreferences p = getAppPreferences();
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", repeatMode.name());
                e.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Reads the mode saved under REPEAT_MODE, defaulting to OFF; valueOf throws on unknown text,
     * and the fallbacks apply only without preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences p = getAppPreferences();
        if (p != null) {
            repeatMode = Playlist.RepeatMode.valueOf(p.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            repeatMode = playlist != null ? playlist.repeatMode :
                    this.audioService != null ? this.audioService.getRepeatMode() :
                            Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Dispatches the control buttons by view id; playback actions go to the service as intents,
     * while shuffle and repeat change modes directly.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            if (v.getId() == R.id.play) {
                if (audioService != null) {
                    // Play hands over this screen's playlist and starts from its current index, or
                    // index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playCounter = 0;

                    // Create the service intent
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev455392.app963495.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev455392.app963495.extra.PLAYER_TYPE", 0);

                    // Start the service
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (v.getId() == R.id.pause) {
                if (audioService != null) {
                    // Create the service intent
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());

                    // Start the service
                    startService(intent);
                }
            } else if (v.getId() == R.id.stop) {
                if (audioService != null) {
                    // Create the service intent
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    // Start the service
                    startService(intent);
                }
            } else if (v.getId() == R.id.prev) {
                // When this playlist is playing, previous and next go to the service; otherwise
                // only the playlist's selection moves and the list is redrawn to show it.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (v.getId() == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // A MANUAL advance is passed so the playlist can treat it as a user step.
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (v.getId() == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode.
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (v.getId() == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /*
     * Expands the playlist in the background to load any remote playlist folders
     */
    private void expandPlaylist() {
        // The request carries the four resource-array ids, the playlist file name and an
        // instruction to save after expanding.
        Intent playlistIntent = new Intent(
                "com.mivorio.dev455392.app963495.Audio523472.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio523472_PlaylistManager.class);
        final int baseStringId = R.array.Audio523472_track_files;
        final int titleStringId = R.array.Audio523472_track_titles;
        final int descriptionStringId = R.array.Audio523472_track_descriptions;
        final int trackTypeStringId = R.array.Audio523472_track_types;

        // A playlist with the base name, automatic updates, the saved modes and this activity's
        // class name is handed to the manager as its current playlist before the EXPAND intent is
        // sent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.baseName = "Audio523472/playlist_963495_455392_523472";
        expander.updateMode = UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityName = getClass().getName();

        Audio523472_PlaylistManager.setCurrentPlaylist(expander.build());

        playlistIntent.putExtra("com.mivorio.dev455392.app963495.PlaylistManager.extra.FILES_RES_ID", baseStringId);
        playlistIntent.putExtra("com.mivorio.dev455392.app963495.PlaylistManager.extra.TITLES_RES_ID", titleStringId);
        playlistIntent.putExtra("com.mivorio.dev455392.app963495.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionStringId);
        playlistIntent.putExtra("com.mivorio.dev455392.app963495.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypeStringId);
        playlistIntent.putExtra("com.mivorio.dev455392.app963495.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.mivorio.dev455392.app963495.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);

        // The spinner runs until an expanded or expansion-error broadcast stops it.
        startRefreshAnimation();
    }

    /**
     * Hands this playlist to the manager through its static setter, then sends the SAVE request
     * for the playlist file.
     */
    private void savePlaylist() {
        // Save the playlist as JSON in the background
        Intent playlistIntent = new Intent(
                "com.mivorio.dev455392.app963495.Audio523472.PlaylistManager.action.SAVE",
                null, this, Audio523472_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev455392.app963495.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio523472_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /*
     * Copies the audio service's track position and state into the loaded
     * playlist and hands that playlist to the service
     */
    private void syncPlaylistWithService(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.beginSync();
                // When the service's playlist already matches this screen's, only the player state
                // is copied below.
                if (!audioServicePlaylist.matches(playlist)) {
                    // Only continue if the audio service is playing the same tracks
                    if (!audioServicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's own index is used unless it is -1 or points at an item other
                    // than the one the service is playing; then the playing item is searched for
                    // in the loaded playlist, first as an item, then by URI.
                    int index = audioServicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(
                            audioServicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // Find the track by item first, then by URI
                            index = loadedPlaylist.indexOf(item);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found in the loaded playlist leaves its current index
                    // unchanged.
                    if (loadedPlaylist.isValidIndex(index)) {
                        // Synchronize the playlist with the audio service
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playCounter = 0;
        }
    }

    /**
     * Handles the playlist manager's broadcasts: loaded and expanded playlists replace the
     * screen's playlist, a missing playlist triggers expansion, and errors stop the spinner when
     * expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Computed before the playlist is replaced: true when the service has no playlist or
            // holds the same one as the old screen playlist, meaning the new playlist should
            // follow into the service.
            boolean wasPlayingCurrentPlaylist = Audio523472.this.audioService != null &&
                    (Audio523472.this.audioService.getPlaylist() == null ||
                            Audio523472.this.audioService.getPlaylist().isSamePlaylist(Audio523472.this.playlist));
            if ("com.mivorio.dev455392.app963495.Audio523472.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Saved modes override whatever the loaded file contains.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // Use the loaded playlist instead of creating a new one
                Playlist loadedPlaylist = Audio523472_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing happens before the list is redrawn so the highlighted track matches
                    // the service.
                    syncPlaylistWithService(playlist);

                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the loaded playlist
                    savePlaylist();

                    // Use the same playlist as the music player
                    if (wasPlayingCurrentPlaylist) {
                        Audio523472.this.audioService.setPlaylist(playlist);
                        Audio523472.this.audioService.playCounter = 0;
                    }

                    // Controls are redrawn for the new playlist, and the blink is restored if the
                    // service is paused on it.
                    refreshPlaybackUi();

                    // Make sure the blinker is turned on if we're paused
                    if (Audio523472.this.audioService != null && isPlayingCurrentPlaylist() &&
                            Audio523472.this.audioService.getState() == AudioService.State.Paused) {
                        if (statusBlinker != null) {
                            statusBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev455392.app963495.Audio523472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so it is built by expansion instead.
                expandPlaylist();
            } else if ("com.mivorio.dev455392.app963495.Audio523472.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // Load the expanded playlist
                Playlist expandedPlaylist = Audio523472_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    // Update the playlist
                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Use the same playlist as the music player
                    if (wasPlayingCurrentPlaylist) {
                        Audio523472.this.audioService.setPlaylist(playlist);
                        Audio523472.this.audioService.playCounter = 0;
                    }
                }

                // The spinner stops whether or not an expanded playlist was available.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev455392.app963495.Audio523472.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev455392.app963495.Audio523472.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev455392.app963495.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only an expansion
                    // error changes the display.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returning from the write-settings screen resumes the stored ringtone request if access was
     * granted, and clears it otherwise.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 &&
                        pendingItemIndex != -1) {
                    requestSaveTrack(pendingPermissionRequest, pendingItemIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        }
        // The superclass still receives every result.
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Sets the stored track as the chosen sound type when storage access is granted; the pending
     * pair is cleared after every result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int permissionRequest,
                                           String[] permissions, int[] grantResults) {
        // The track index comes from pendingItemIndex, which was saved before the request.
        // An empty grantResults means the request was cancelled.
        switch (permissionRequest) {
            case PERMISSION_REQUEST_RINGTONE_AUDIO_FILE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted, so set the ringtone
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION_AUDIO_FILE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted, so set the ringtone
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_ALARM_AUDIO_FILE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted, so set the ringtone
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(permissionRequest, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * Stores the request, then asks the user to open the system write-settings screen for this
     * package; the result comes back to onActivityResult under WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestType, int itemIndex) {
        pendingPermissionRequest = requestType;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app directly.
                                intent.setData(Uri.parse("package:com.mivorio.dev455392.app963495"));
                                startActivityForResult(intent, WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Formats an item as title, then a parenthesised list of album, artist and year, then the URI
     * if shareable; e.g. title "T", artist "A", year "Y" gives "T (A, Y)". Without a title the URI
     * alone is used, and the result is wrapped in the listening_to string.
     */
    private String buildShareText(AudioItem audioItem) {
        String shareString = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String text = audioItem.title;
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    // Missing parts are skipped with no stray commas: album alone gives "(album)",
                    // artist and year give "(artist, year)".
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
                shareString = text;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                shareString = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, shareString);
    }

    /**
     * Builds the track-info dialog and the indeterminate progress dialog shown while metadata is
     * fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag so the dialog is not shown
                                // again after rotation.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and removes the dialog,
                // so the next showDialog builds it afresh; without a running task, cancelling does
                // none of this.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            Audio523472.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return progressDialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * For the info dialog, copies the stored texts into its views; for the progress dialog, starts
     * the metadata fetch for the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (trackInfoShowing && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // An empty or null title is shown as the "no title" string.
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each of artist, album, year, stream details and description shows its
                    // heading, divider and text only when non-empty, and hides all three
                    // otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll is applied in a posted runnable so it runs after
                            // the dialog has laid out its text.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    // Live streams are queried with MetadataLoader unless this URI failed last
                    // time, in which case empty metadata is shown without a request.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            final MetadataLoader.MetadataLoaderCallback loaderCallback =
                                    new MetadataLoader.MetadataLoaderCallback() {
                                        @Override
                                        public void onPostExecute(TrackMetadata result) {
                                            showTrackInfo(audioItem, result);
                                            // A null result records the URI so the next request
                                            // for the same stream skips the lookup.
                                            if (result == null) {
                                                lastBadHtml = audioItem.uri;
                                            }
                                        }
                                    };
                            MetadataLoader metadataLoader = new MetadataLoader(loaderCallback);
                            metadataTask = metadataLoader;
                            metadataLoader.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = audioItem;
                        final TrackInfoTask.TrackInfoCallback callback =
                                new TrackInfoTask.TrackInfoCallback() {
                                    @Override
                                    public void onPostExecute(TrackMetadata result) {
                                        showTrackInfo(audioItem, result);
                                    }
                                };
                        // Stored tracks use AssetMetadataTask for bundled assets and MetadataTask
                        // for URIs; both report through the same callback.
                        if (audioItem.isAsset()) {
                            // The track is a local asset
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            metadataTask = assetTask;

                            try {
                                String trackUri = audioItem.uri;
                                String folder = playlist.folder;
                                String assetPath;
                                // Asset paths are relative to the playlist folder when one is set,
                                // e.g. folder "f" and uri "a.mp3" give "f/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + trackUri;
                                } else {
                                    assetPath = trackUri;
                                }
                                AssetFileDescriptor assetFile = getAssets().openFd(assetPath);
                                assetTask.execute(assetFile);
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch is abandoned and the
                                // info dialog is shown with no metadata, with the URI recorded as
                                // failed.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (Audio523472.this.handler != null) {
                                    Audio523472.this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem, null);
                                            lastBadHtml = audioItem.uri;
                                        }
                                    });
                                }
                            }
                        } else {
                            // The track is a URI
                            MetadataTask uriTask = new MetadataTask(callback);
                            metadataTask = uriTask;

                            uriTask.execute(audioItem.uri);
                        }
                    }
                } else {
                    // No pending item, for example after the fetch was cancelled: the progress
                    // dialog is removed in a posted runnable rather than during its own
                    // preparation.
                    if (Audio523472.this.handler != null) {
                        Audio523472.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Clears the fetch state at once, then in a posted runnable removes the progress dialog, fills
     * the track-info fields and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        metadataTask = null;
        pendingTrackItem = null;
        if (Audio523472.this.handler != null) {
            Audio523472.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Null or empty metadata keeps just the item title and clears the stream
                    // details.
                    if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String ls = System.getProperty("line.separator");
                        trackInfoTitle = audioItem.title;
                        if (trackMetadata.getTitle().length() > 0) {
                            // A metadata title is added after a blank line, e.g. "Radio" and "Now"
                            // give "Radio", a blank line, then "Now".
                            trackInfoTitle = audioItem.title + ls + ls + trackMetadata.getTitle();
                        }
                        // Stream details are one line each: online when status is non-zero,
                        // offline otherwise, then current and unique listeners, peak, maximum and
                        // bitrate.
                        trackInfoShoutcast =
                                getString(trackMetadata.status != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + ls +
                                        getString(R.string.metadata_current_listeners,
                                                trackMetadata.currentListeners, trackMetadata.uniqueListeners) + ls +
                                        getString(R.string.metadata_peak_listeners,
                                                trackMetadata.peakListeners) + ls +
                                        getString(R.string.metadata_max_listeners,
                                                trackMetadata.maxListeners) + ls +
                                        getString(R.string.metadata_bitrate,
                                                trackMetadata.bitrate);

                    }
                    // Artist, album and year are cleared, the description comes from the item, and
                    // the scroll is reset to the top for the new contents.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True for any non-null URI other than the last failed one; with no recorded failure every
     * non-null URI counts as new.
     */
    private boolean isNewHtml(String HTML) {
        return HTML != null && !HTML.equals(lastBadHtml);
    }

    // The track-info steps the track-info callback classes take on their owner
    static void showTrackInfo(Audio523472 owner, AudioItem item, TrackMetadata m) {
        owner.showTrackInfo(item, m);
    }

    /**
     * Nulls every track-info text so the dialog would show the "no title" string and hide all
     * other sections.
     */
    static void resetTrackInfo(Audio523472 owner) {
        owner.trackInfoTitle = null;
        owner.trackInfoAlbum = null;
        owner.trackInfoArtist = null;
        owner.trackInfoYear = null;
        owner.trackInfoShoutcast = null;
        owner.trackInfoDescription = null;
    }

    // onPrepareDialog fills the views; showDialog hands it the dialog that is showing
    static void updateTrackInfoViews(Audio523472 owner) {
        if (owner.trackInfoShowing) {
            owner.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static void prepareTrackInfo(Audio523472 owner) {
        // Sends the next track-info dialog back to the top.
        owner.trackInfoScrollY = 0;
    }

    // Checks that a cached copy of the file exists on storage
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCacheFilePath(path)).exists();
    }

    /**
     * Updates the controls from the audio service's broadcasts; every broadcast is ignored unless
     * the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                // The current service is not playing this playlist so ignore
                // any service events
                return;
            }

            if ("com.mivorio.dev455392.app963495.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra(
                        "com.mivorio.dev455392.app963495.extra.STATE");
                intent.getIntExtra("com.mivorio.dev455392.app963495.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.State constant; valueOf throws
                // otherwise.
                AudioService.State state = AudioService.State.valueOf(stateString);
                switch (state) {
                    // Preparing shows the pause button and the service's title and resets progress
                    // ahead of playback.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopStatusBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets progress and buttons, and blanks the title unless it already
                    // reads "no track".
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopStatusBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing does a full refresh, which also restarts the once-a-second progress
                    // updater.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);

                        stopStatusBlink();
                        break;
                    // Paused shows the play button and starts the blinking time.
                    case Paused:
                        updatePlayButtons(false);
                        if (statusBlinker != null) {
                            statusBlinker.start();
                        }
                        break;
                }

                // Highlight the current track
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev455392.app963495.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.mivorio.dev455392.app963495.extra.SEEK_POSITION", 0);
                    // Update the progress bar
                    seekBar.setProgress(position);
                    setCurrentTimeText(AudioUtil.formatTime(position));
                }
            } else if ("com.mivorio.dev455392.app963495.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev455392.app963495.extra.NOW_PLAYING_TEXT");
                // Empty text becomes "no track"; non-empty text is blanked while the service is
                // stopped and the title does not already read "no track".
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev455392.app963495.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev455392.app963495.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app963495.extra.ERROR_MESSAGE");
                // The error message replaces the title when present.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad when the superclass signals a delayed load.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.Placement.CONTENT);
    }

    /**
     * Cancels any running metadata fetch and drops the pending item and the service reference
     * before the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onTrackSelected(int posn) {
        // Negative positions are ignored.
        if (posn < 0) return;
        playTrack(posn);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the context menu for a list item
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null) return;

        if (playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                // The info entry and the track title header are added only when the item exists;
                // otherwise a generic header is used.
                menu.setHeaderTitle(audioItem.title);
                menu.add(ID_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, matching the check in
            // setRingtoneForItem.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(ID_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(ID_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ID_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(ID_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * This is the context menu item handler
     */
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            // This local shadows the field; requestSaveTrack and requestWriteSettingsPermission
            // store the value into the field themselves.
            int pendingPermissionRequest;
            AudioItem audioItem;
            switch (item.getGroupId()) {
                case ID_RINGTONE:
                    if (ringtoneEnabled) {
                        pendingPermissionRequest =
                                PERMISSION_REQUEST_RINGTONE_AUDIO_FILE;
                        // Write-settings access is checked first; e.g. a notification sound on API
                        // 23 without it goes through the settings screen, then onActivityResult,
                        // then the storage permission, then setRingtoneForItem with
                        // TYPE_NOTIFICATION.
                        if (canWriteSettings()) {
                            requestSaveTrack(pendingPermissionRequest, itemIndex);
                        } else {
                            requestWriteSettingsPermission(pendingPermissionRequest, itemIndex);
                        }
                    }
                    break;
                case ID_NOTIFICATION:
                    if (notificationEnabled) {
                        pendingPermissionRequest =
                                PERMISSION_REQUEST_NOTIFICATION_AUDIO_FILE;
                        if (canWriteSettings()) {
                            requestSaveTrack(pendingPermissionRequest, itemIndex);
                        } else {
                            requestWriteSettingsPermission(pendingPermissionRequest, itemIndex);
                        }
                    }
                    break;
                case ID_ALARM:
                    if (alarmEnabled) {
                        pendingPermissionRequest =
                                PERMISSION_REQUEST_ALARM_AUDIO_FILE;
                        if (canWriteSettings()) {
                            requestSaveTrack(pendingPermissionRequest, itemIndex);
                        } else {
                            requestWriteSettingsPermission(pendingPermissionRequest, itemIndex);
                        }
                    }
                    break;
                case ID_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                // Share text comes from buildShareText, with the app name used
                                // when it is empty.
                                String shareString = buildShareText(audioItem);
                                if (shareString.length() == 0) {
                                    shareString = getString(R.string.listening_to, LaunchConfig.getAppName(this, defaultColor));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareString);
                            } else {
                                String message = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(Audio523472.this, message, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            String message = getString(R.string.error_no_playlist);
                            Toast.makeText(Audio523472.this, message, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case ID_INFO:
                    // Marks the item as pending and shows the progress dialog; onPrepareDialog
                    // starts the actual fetch.
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case ID_CACHE_AND_PLAY:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemIndex);
                        // Cache-and-play applies only to cacheable items that are not live
                        // streams.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // A fresh request code keeps this play PendingIntent separate from
                            // earlier ones, since PendingIntents that match on component, action
                            // and request code would otherwise be reused.
                            int autoPlayWhenReadyRequestCode = IdGenerator.nextId();
                            Playlist audioPlaylist = playlist;
                            String title = audioItem.title;
                            // The play intent carries the track index, player type 0, the playlist
                            // id, the manager's action prefix and the title when non-empty.
                            Intent playIntent = new Intent("com.mivorio.dev455392.app963495.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra(
                                    "com.mivorio.dev455392.app963495.extra.TRACK_INDEX", itemIndex);
                            playIntent.putExtra(
                                    "com.mivorio.dev455392.app963495.extra.PLAYER_TYPE", 0);
                            if (audioPlaylist != null) {
                                playIntent.putExtra(
                                        "com.mivorio.dev455392.app963495.extra.PLAYLIST_ID", audioPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev455392.app963495.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio523472_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev455392.app963495.extra.TITLE", title);
                            }
                            // A PendingIntent for loading the playlist file travels inside the
                            // play intent, with its own fresh request code.
                            Intent loadPlaylistIntent = Audio523472_PlaylistManager.createLoadIntent(
                                    this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.mivorio.dev455392.app963495.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            IdGenerator.nextId(),
                                            loadPlaylistIntent, 0));
                            PendingIntent autoplayPendingIntent = PendingIntent.getService(
                                    this,
                                    autoPlayWhenReadyRequestCode,
                                    playIntent,
                                    0);

                            if (autoplayPendingIntent != null) {
                                // A bound cache service receives the download request directly;
                                // otherwise a DOWNLOAD intent with autoplay and the play
                                // PendingIntent is sent to the service.
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(audioItem.uri,
                                            false, true, autoplayPendingIntent);
                                } else {
                                    // Enqueue the track for download with autoplay
                                    Intent cacheService = new Intent(
                                            "com.mivorio.dev455392.app963495.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheService.putExtra(
                                            "com.mivorio.dev455392.app963495.extra.FROM_URI",
                                            audioItem.uri);
                                    cacheService.putExtra(
                                            "com.mivorio.dev455392.app963495.extra.AUTOPLAY", true);
                                    cacheService.putExtra(
                                            "com.mivorio.dev455392.app963495.extra.AUTOPLAY_INTENT",
                                            autoplayPendingIntent);
                                    startService(cacheService);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                String message = getString(R.string.error_unable_to_start_audio_service);
                                Toast.makeText(Audio523472.this, message, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case ID_ADD_TO_CACHE:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemIndex);
                        // Same eligibility as cache-and-play, but the download is requested
                        // without autoplay.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                // Enqueue the track for download without autoplay
                                Intent cacheService = new Intent(
                                        "com.mivorio.dev455392.app963495.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheService.putExtra(
                                        "com.mivorio.dev455392.app963495.extra.FROM_URI",
                                        audioItem.uri);
                                cacheService.putExtra(
                                        "com.mivorio.dev455392.app963495.extra.AUTOPLAY", false);
                                startService(cacheService);
                            }
                        }
                    }
                    break;
                case ID_CANCEL_CACHE:
                    // Cancelling a download needs the bound cache service; without it nothing
                    // happens.
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case ID_PLAY:
                case ID_PLAY_CACHED:
                    // Both plain and cached play go through playTrack.
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case ID_PAUSE:
                    // Pause and stop act only when this playlist is playing and the chosen track
                    // is its current one; auto-resume is turned off first.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playCounter = 0;
                        audioService.setAutoResume(false);
                        // Create the service intent
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case ID_STOP:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playCounter = 0;
                        audioService.setAutoResume(false);
                        // Create the service intent
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case ID_RESET:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // For the current track of the playing playlist the service seeks to 0 and
                        // any cached position is reset; for other tracks only the cached position
                        // is reset, which needs the cache service.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            // Stop and rewind the current item
                            audioService.playCounter = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getTrackKey(itemIndex), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            // Reset the cache position
                            audioCacheService.setPosition(playlist.getTrackKey(itemIndex), 0);
                            changed = true;
                        }
                        // The list is redrawn only when something was reset.
                        if (changed) {
                            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case ID_DELETE_FROM_CACHE:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            // Deletion goes to the bound cache service directly, or as a DELETE
                            // intent when it is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.delete(audioItem.uri);
                            } else {
                                Intent cacheService = new Intent(
                                        "com.mivorio.dev455392.app963495.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheService.putExtra(
                                        "com.mivorio.dev455392.app963495.extra.FROM_URI",
                                        audioItem.uri);
                                startService(cacheService);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            // Any group handled by the switch reports the item as consumed.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on storage
     * and with the service's playback, then redraws the list if anything changed; the activity
     * field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio523472 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Object... v) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Nothing is checked without a playlist or a cache service, and the result is then
            // false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean offlineCachingEnabled = NetworkPrefs.isOfflineCachingEnabled();
                boolean onlineCachingEnabled = NetworkPrefs.isOnlineCachingEnabled();
                // With a service, entries are also matched against the track being played; without
                // one, only stored files are checked.
                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, an empty item stands in for the current
                    // track so no entry is treated as playing.
                    AudioItem currentItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Adjust statuses so they display accurately
                    int queueSize = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < queueSize && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentlyPlaying = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem itemEntry = activity.audioCacheService.getCacheItem(uri);
                                // An entry marked downloaded is unmarked when offline caching is
                                // off or its file is missing.
                                if (itemEntry.downloaded) {
                                    if (!(offlineCachingEnabled && activity.isCachedFileAvailable(itemEntry.filePath))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (itemEntry.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (offlineCachingEnabled && activity.isCachedFileAvailable(itemEntry.filePath)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = itemEntry.state;
                                // A queued entry is downloaded when online caching is on and the
                                // item qualifies; an entry marked playing or streaming that is not
                                // the current track is set to STOPPED.
                                if (onlineCachingEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!playingCurrentPlaylist || !currentlyPlaying)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry becomes STREAMING or PLAYING while
                            // playing, PAUSED while paused, and is left alone in any other state.
                            if (playingCurrentPlaylist && currentlyPlaying) {
                                CacheItem.CacheState playingState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playingState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playingState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playingState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, playingState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Adjust statuses so they display accurately
                    int queueSize = activity.playlist.size();
                    for (int i = 0; i < queueSize && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem itemEntry = activity.audioCacheService.getCacheItem(uri);
                                // Without a service: entries with a present file and offline
                                // caching on are left alone, other downloaded entries are
                                // unmarked, and DOWNLOADED entries are fixed as above; all other
                                // states are skipped.
                                if (itemEntry.downloaded) {
                                    if (offlineCachingEnabled && activity.isCachedFileAvailable(itemEntry.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else if (itemEntry.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (offlineCachingEnabled && activity.isCachedFileAvailable(itemEntry.filePath)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }

                        }
                    }
                }
            }
            // Reports whether any entry was updated.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task leaves the list as it is; otherwise the list is redrawn only when
            // entries changed.
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
