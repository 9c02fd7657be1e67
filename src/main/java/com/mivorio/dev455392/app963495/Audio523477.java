/*
 * Runs an Android screen that lists one playlist of audio tracks and drives playback through
 * AudioService, which it binds in onStart and unbinds in onStop. The playlist comes either
 * straight from resource arrays or, when it is expandable, from a playlist manager service that
 * loads, expands and saves it and answers through local broadcasts. The playlist object is handed
 * over through the manager's static shared-playlist slot, and onServiceConnected and
 * syncServicePlaylist reconcile it with the one the service already holds. Service broadcasts
 * update the seek bar, time labels, title and play or pause buttons. Row context menus set a track
 * as a system sound behind two permission gates, share it, show a track-info dialog filled by
 * background metadata tasks, and drive AudioCacheService downloads, while shuffle and repeat
 * choices persist in SharedPreferences and are mirrored into both playlists.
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
import android.media.AudioManager;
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control bar and as the row-click and context-menu
 * listener of AudioListAdapter. refreshAdapter passes this instance for all three listener roles
 * when it creates the adapter, and onCreate attaches it to each transport and mode button it finds
 * in the inflated controls.
 */
public class Audio523477 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Name of the app-level SharedPreferences file that holds the PLAYLIST_MODE and REPEAT_MODE
     * keys. It is separate from getPreferences, the activity-private file in which
     * savePlaybackState keeps listIndex, playerState and currentTrack, so the two sets of values
     * are read and cleared independently.
     */
    private static final String AppPreferencesName = "com.mivorio.dev455392.app963495.AudioActivity";
    /**
     * Maximum playlist age handed to loadPlaylist: 86,400,000 ms, that is 24 hours. onRestart
     * always passes this value; onCreate passes 0 instead when a track-info dialog was showing or
     * a metadata fetch was in flight when the activity was recreated.
     */
    private static final long MaxAgeMillisecs = 86400000L;

    /**
     * Extra key under which the download-and-play PLAY intent carries a second PendingIntent, one
     * that starts the playlist manager's load intent for this screen's playlist file.
     */
    private static final String PlaylistLoadIntent = "com.mivorio.dev455392.app963495.extra.PLAYLIST_LOAD_INTENT";

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; each key stores the
     * field of the matching name, so adding a key means adding both a put there and a get in
     * onCreate.
     */
    private static final String StartProgressWhenActionReady = "StartProgressWhenActionReady";
    private static final String NeedRefreshAction = "NeedRefreshAction";
    private static final String PlaylistIsExpandable = "PlaylistIsExpandable";
    private static final String GettingTrackInfo = "GettingTrackInfo";
    private static final String LastBad7Html = "LastBad7Html";
    private static final String ShowingTrackInfo = "ShowingTrackInfo";
    private static final String TrackInfoTitle = "TrackInfoTitle";
    private static final String TrackInfoAlbum = "TrackInfoAlbum";
    private static final String TrackInfoArtist = "TrackInfoArtist";
    private static final String TrackInfoYear = "TrackInfoYear";
    private static final String TrackInfoShoutcast = "TrackInfoShoutcast";
    private static final String TrackInfoDescription = "TrackInfoDescription";
    private static final String TrackInfoScrollY = "TrackInfoScrollY";
    private static final String StatusText = "StatusText";

    /**
     * Group id of the Track info context-menu entry. The ringtone, notification, alarm and share
     * entries use groups 1 to 4, and onContextItemSelected dispatches on the group id, so this
     * value must stay distinct from those and from groups 11 to 19 that the same switch also
     * handles.
     */
    private static final int MenuIdTrackInfo = 6;

    private static boolean enabledFlag = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it with the "material" tag.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Non-null exactly while registered: onStart creates and registers the receiver only when this
     * is null, and onStop unregisters it and sets the field back to null.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to the user-facing name used in setAsSound's error toasts. Any
     * value other than TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM throws
     * IllegalArgumentException, so callers may only pass those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and playlist row waiting for a permission
     * step. They must outlive the explanation dialog, the system settings screen and the
     * permission callback, because those callbacks do not carry the row index. -1 in both means
     * nothing is pending, and every accepting or cancelling path puts them back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Settings.System.canWrite exists only from API 23 (M); below that the setting permission is
     * granted at install time, so the method answers true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * First permission gate for setting a sound. It records the pending pair and shows an
     * explanation dialog; OK opens the system write-settings screen with request code 50, and
     * onActivityResult rechecks canWriteSettings and moves on to setAsSoundWithPermission. Cancel,
     * back or a tap outside the dialog clears the pending pair, so a later result has nothing to
     * act on.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings screen directly on this application's
                        // own toggle rather than on a list of applications; it has to match the
                        // app's package name.
                        intent.setData(Uri.parse("package:com.mivorio.dev455392.app963495"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * Second gate: storage permission, then the actual work. With WRITE_EXTERNAL_STORAGE granted
     * it acts at once and clears the pending pair. Otherwise it asks the system, first showing an
     * explanation dialog when shouldShowRequestPermissionRationale reports an earlier refusal; the
     * answer arrives in onRequestPermissionsResult under the same request code, which then reads
     * pendingItemIndex to know which row to use.
     */
    private void setAsSoundWithPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The dialog callback reads the field instead of the parameter;
                                // they hold the same value because the field was assigned on entry
                                // to this method.
                                ActivityCompat.requestPermissions(Audio523477.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 stand for ringtone, notification and alarm
            switch (requestCode) {
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                // Request codes other than 1 to 3 do nothing here, but the pending pair is still
                // cleared below.
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Performs the checks in a fixed order, each failure ending with its own toast: external
     * storage mounted, a playlist loaded, a valid row index, an item that is not a live stream,
     * and telephony when a ringtone is asked for. Only when all pass is SetRingtoneService
     * started; its outcome comes back as the RINGTONE_SET or ERROR broadcast that onStart
     * subscribes SetRingtoneReceiver to.
     */
    private void setAsSound(int itemIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live-stream items are refused before any service is started, with a toast
                    // naming the requested sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A device without telephony cannot take a ringtone, so only that type is
                    // refused here; notification and alarm sounds continue.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item goes into the intent as an extra, together with the playlist folder
                    // and the sound type; AudioItem is also written with putParcelable in
                    // onSaveInstanceState, so it travels as a Parcelable.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev455392.app963495.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev455392.app963495.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev455392.app963495.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Receives the two SetRingtoneService results that onStart filters for, RINGTONE_SET and
     * ERROR, and exists only between onStart and onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev455392.app963495.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev455392.app963495.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not yet read; onCreate fills it from LaunchConfig, and both share actions pass it
     * to LaunchConfig.getAppName for their fallback text.
     */
    int defaultColor = -1;
    private int toolbarBackgroundColor;
    /**
     * Request to start row 0 once both a playlist and a service are known; onCreate sets it false,
     * and onServiceConnected or refreshAdapter clears it after acting on it.
     */
    private boolean playFirstTrack;
    /**
     * Row to start, taken from the launching intent's AutoPlayTrack extra, -1 for none. Whichever
     * of onServiceConnected and refreshAdapter first runs with both a playlist and a service
     * consumes it and resets it to -1, so it is acted on at most once per creation and takes
     * priority over playFirstTrack.
     */
    private int autoPlayTrack = -1;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The screen's playlist. It can be replaced as a whole by the instance the service already
     * holds in onServiceConnected, or by one the playlist manager hands over in
     * PlaylistManagerReceiver; in both cases the adapter is given the new instance through
     * setPlaylist.
     */
    private Playlist playlist;
    private TextView currentTimeView;
    /**
     * These views are looked up lazily by the setters below. onStop sets trackTitleView and
     * seekBar back to null and playTrack clears trackTitleView, which forces a fresh findViewById
     * on the next use.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView totalTimeView;
    /**
     * Visibility the next blink tick applies to the current-time label; the blink runnable flips
     * it after each use.
     */
    private boolean blinkVisible = false;
    /**
     * Switches that gate both the creation of the matching context-menu entries and their handling
     * in onContextItemSelected, so turning one off hides the entry and ignores a stale selection.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true onCreateOptionsMenu pins the share action to the toolbar; when false it removes
     * the share item entirely.
     */
    private boolean showShareAction = true;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Polls the service once per second while it reports playing. Each run schedules the next one
     * on the seek bar, so the chain stops by itself at the first tick after playback ends. A
     * position of -1 is shown as 0:00; updateControls starts the chain.
     */
    private Runnable updateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        Audio523477.this.setCurrentTimeText(AudioUtil.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        Audio523477.this.setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(updateProgressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Background reconciler of cache records; onStop cancels it and drops the reference so a
     * stopped screen does not refresh its list.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Created on the thread that builds the activity, so posted runnables run on that thread; it
     * moves dialog work out of metadata callbacks and out of onPrepareDialog.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the current-time label between visible and invisible to mark the paused
     * state. stopBlinking stops the helper and forces the label visible so it cannot stay hidden
     * after playback resumes.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * A single Toast reused by showToast, so a rapid series of mode changes replaces the visible
     * text instead of queueing one toast per change.
     */
    private Toast toast = null;
    /**
     * Text shown by the track-info dialog (id 2). onPrepareDialog hides a section whose value is
     * null or empty, and all of them survive recreation through the instance-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched; non-null means the progress dialog (id 3) should start
     * or continue a fetch. It is saved as a Parcelable and, when restored, marks track info as
     * pending in onCreate.
     */
    AudioItem gettingTrackInfo;
    /**
     * Metadata fetch in flight, if any; cancelled from the progress dialog's cancel listener and
     * in onDestroy, and cleared when its result is shown.
     */
    TrackInfoTask trackInfoTask;

    /**
     * URI of the last live stream whose metadata load returned null. isNewBadHtml compares against
     * it so the same failing stream is not fetched again; it is kept in the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Start values, replaced by applyThemeColors in onCreate. accentColorLight tints the transport
     * controls and the active shuffle or repeat icon; iconColor tints the inactive ones.
     */
    private int accentColorLight = -536870913;
    private int iconColor = -536870913;

    /**
     * Set when showRefreshProgress runs before the options menu exists; onCreateOptionsMenu then
     * shows the spinner, and hideRefreshProgress clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it from playlistIsExpandable
     * and it survives recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resource arrays describe a playlist the manager service must expand. It
     * decides between manager-driven loading and building the playlist directly in onCreate, and
     * whether onStop saves and onRestart reloads the playlist.
     */
    private boolean playlistIsExpandable;
    /**
     * Set when the activity is being torn down for a configuration change and cleared in onPause.
     */
    private boolean returningFromConfigChange;
    /**
     * True while the track-info dialog should be visible. onPrepareDialog fills the views only
     * when it is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    /**
     * serviceBinding is set before bindService and is not reset on connection, so it stays true
     * until onStop. onStop unbinds when either flag is set, and onStart binds only when both are
     * false, which keeps one binding per start.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private ServiceConnection playlistServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance comes from the binder's serviceRef and may be null, which is
            // why every later step checks audioService before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateControls();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: a service without a playlist, or with an empty one, receives this
                // screen's playlist; a service already playing this same playlist keeps its
                // instance and the activity adopts it; a service holding a different playlist is
                // left alone so its playback is not disturbed.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Let the service know about our playlist
                    audioService.setPlaylist(playlist);
                    audioService.playCounter = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // From here on the activity uses the service's instance, and the adapter is
                    // pointed at it too, so the list shows the state of the playlist the service
                    // is actually playing.
                    playlist = servicePlaylist;
                    audioService.playCounter = 0;
                    audioService.setAutoResume(false);
                    AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (audioListAdapter != null) {
                        audioListAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending autoPlayTrack takes priority over playFirstTrack; both requests are
                // cleared so refreshAdapter will not start the track a second time.
                if (autoPlayTrack >= 0) {
                    Audio523477.this.playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    Audio523477.this.playTrack(0);
                    playFirstTrack = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; serviceBinding stays true, so onStop still calls
            // unbindService for this connection.
            serviceBound = false;
        }
    };

    private boolean cacheServiceBound;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // On connection the cache service merges the shared audio_cache.dat file and then
            // opens this screen's own cache file, in that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.mergeCache("audio_cache.dat");
            audioCacheService.openCache("Audio523477_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            taskHolder = null;
        }
    };

    private TaskHolder taskHolder;
    /**
     * Null until the cache connection succeeds. Several context-menu actions fall back to starting
     * AudioCacheService with an explicit intent when it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * Asks the playlist manager service to rebuild the playlist from the bundled track arrays and
     * save it. The intent carries only resource ids and a file name. The playlist object travels
     * through setSharedPlaylist, which must come before startService. The answer arrives as
     * PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, and both stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev455392.app963495.Audio523477.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio523477_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.baseName = "Audio523477/playlist_963495_455392_523477";
        playlistExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        // Modes are read from the preferences, so the rebuilt playlist keeps the user's shuffle
        // and repeat choices.
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.activityName = this.getClass().getName();
        Audio523477_PlaylistManager.setSharedPlaylist(playlistExpander.build());
        expandIntent.putExtra("com.mivorio.dev455392.app963495.PlaylistManager.extra.FILES_RES_ID", R.array.Audio523477_track_files);
        expandIntent.putExtra("com.mivorio.dev455392.app963495.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio523477_track_titles);
        expandIntent.putExtra("com.mivorio.dev455392.app963495.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio523477_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev455392.app963495.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio523477_track_types);
        expandIntent.putExtra("com.mivorio.dev455392.app963495.PlaylistManager.extra.FILENAME", "Audio523477_playlist.json");
        expandIntent.putExtra("com.mivorio.dev455392.app963495.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Shows the spinner on the refresh item now, or marks it for onCreateOptionsMenu if the
        // menu has not been built yet.
        showRefreshProgress();
    }

    /**
     * SHUFFLE changes only the tint to the accent colour and keeps the current drawable;
     * SEQUENTIAL and any other value reset the drawable and use the inactive icon colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColorLight, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist, where SHUFFLE reorders it, then to the service's
     * playlist, then updates the icon, stores the mode name under PLAYLIST_MODE and shows msg. The
     * options-menu path passes null for msg, so it shows no toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service's playlist is shuffled only when its order differs from the
                    // local one, so a playlist already shuffled above is not shuffled a second
                    // time; with no local playlist it is always shuffled.
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIcon(shuffleMode);
        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode, which reads this key, sees the
                // new value at once.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; ONE_TRACK and ALL_TRACKS end with the accent tint,
     * while OFF and unknown values use the plain repeat drawable with the inactive icon colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColorLight, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColorLight, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode goes to the service and the local playlist, then to the icon and the REPEAT_MODE
     * preference, and msg is shown only when non-empty.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        SharedPreferences appPreferences = this.getAppPreferences();
        if (appPreferences != null) {
            SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Both modes come from the preferences, so the icons reflect the stored choice even before any
     * playlist exists.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Answers true when no TelephonyManager is available and false only when the phone type is
     * PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers back and taps outside the dialog, which neither button sees.
     */
    private void showPermissionDialog(String msg, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Audio523477.this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when the service is playing and is playing this screen's
     * playlist, so playback started from another screen leaves the play button visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service holds this same playlist, whatever its player state; paused and
     * stopped states also count.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The stored name is turned back into an enum, and valueOf throws IllegalArgumentException for
     * a name that matches no constant. With nothing stored the default OFF applies, so the
     * playlist and service fallbacks are used only when getAppPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(appPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(appPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Asks the manager to read the saved playlist file, subject to the given maximum age.
     * PlaylistManagerReceiver handles PLAYLIST_LOADED by adopting the shared playlist and
     * PLAYLIST_NOT_LOADED by expanding it from resources.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadIntent = new Intent("com.mivorio.dev455392.app963495.Audio523477.PlaylistManager.action.LOAD", null,
                Audio523477.this, Audio523477_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev455392.app963495.PlaylistManager.extra.FILENAME", "Audio523477_playlist.json");
        loadIntent.putExtra("com.mivorio.dev455392.app963495.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * Null or empty text is ignored; otherwise the single cached Toast gets the new text and is
     * shown again.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * A toolbarBackground of -1 means no swatch colour, so the accent is derived from the toolbar
     * theme; any other value is used directly. iconColor starts as that accent and is replaced by
     * the theme's accent colour when a toolbar theme exists. Transport buttons and time labels are
     * tinted with the accent, and the shuffle and repeat icons with iconColor.
     */
    private void applyThemeColors(int toolbarBackground) {
        if (toolbarBackground == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                accentColorLight = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            accentColorLight = toolbarBackground;
        }
        iconColor = accentColorLight;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            iconColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), accentColorLight);
        }
        ImageView buttonView = (ImageView) this.findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColorLight, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) this.findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColorLight, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColorLight);
        }
        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColorLight);
        }
        buttonView = (ImageView) this.findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColorLight, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) this.findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColorLight, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColorLight);
        }
    }

    /**
     * Builds the text used for sharing a single track and wraps it in the listening_to string.
     * With a title, a parenthesis lists the non-empty artist, album and year in that order, and a
     * shareable URI is appended after a space. Without a title, the URI alone is used and no
     * metadata is added; a null item yields listening_to with an empty title.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title == null || title.length() <= 0) {
                title = item.uri;
                if (title == null || title.length() <= 0) {
                    title = "";
                } else {
                    title = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // Example: title "Song", artist "Band", no album, year "1999" gives "Song (Band,
                // 1999)"; with only the album "Hits" it gives "Song (Hits)".
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasShareableUri()) {
                    title += (title.length() > 0 ? " " : "") + item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Broadcasts are ignored unless the service is playing this screen's playlist. A state change
     * updates controls and blinking: Preparing resets the position and takes the title from the
     * service, Stopped resets the bar, Playing refreshes all controls, and Paused starts the
     * blink. The list is refreshed afterwards so row indicators follow the state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev455392.app963495.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateString = intent.getStringExtra("com.mivorio.dev455392.app963495.extra.STATE");
                intent.getIntExtra("com.mivorio.dev455392.app963495.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the name of an AudioService.State; valueOf throws for
                // null or an unknown name.
                switch (AudioService.State.valueOf(playerStateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // After a stop the title is cleared, unless it currently shows the
                        // no_track text, which is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev455392.app963495.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev455392.app963495.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(AudioUtil.formatTime(seekPosition));
                }
            } else if ("com.mivorio.dev455392.app963495.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev455392.app963495.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. When the service is stopped, a non-empty text is
                // replaced by "" unless the title currently shows no_track; so a stopped player
                // keeps "no track" on screen and clears any other title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev455392.app963495.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app963495.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(AppPreferencesName, Context.MODE_PRIVATE);
    }

    /**
     * True for any non-null value that differs from lastBadHtml; while lastBadHtml is null, any
     * non-null URI counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Requires a bound cache service and a non-empty name, and then checks the file at the path
     * the service resolves for it.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Stores the first completely visible row, or 0 when none is, under listIndex, which
     * refreshAdapter reads to scroll back. With a playlist it also stores the player state name
     * and the current index. It runs in onPause and before a manual refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences savedState = getPreferences(Context.MODE_PRIVATE);
            if (savedState != null) {
                SharedPreferences.Editor ed = savedState.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstVisiblePosition);
                    // Save our playlist state
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Reconciles cache records with the files on disk and with the service's current item, off the
     * main thread. The activity field must be assigned before execute, because doInBackground
     * dereferences it without a check; a true result means a record changed and the list must be
     * redrawn.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        Audio523477 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            // Work happens only with both a playlist and a bound cache service; otherwise the
            // result stays false and nothing is redrawn.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = NetworkPrefs.isOfflineCachingEnabled();
                boolean autoDownloadEnabled = NetworkPrefs.isOnlineCachingEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, items are compared against
                    // AudioItem.empty(), so no row of this playlist is treated as now playing.
                    AudioItem currentItem = (isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int itemsSize = activity.playlist.size();
                    for (int i = 0; i < itemsSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String id = item.uri;
                            boolean isNowPlayingItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(id)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(id);
                                // A record flagged downloaded whose file is missing, or whose
                                // caching is off, loses the flag. A record in DOWNLOADED state
                                // without the flag gets the flag when the file exists and caching
                                // is on, and otherwise falls back to NONE. Example: flag true
                                // while offline caching is off gives setDownloaded(false) and
                                // result true.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.cacheFileExists(cacheItem.filePath))) {
                                        activity.audioCacheService.setDownloaded(id, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setDownloaded(id, true);
                                    } else {
                                        activity.audioCacheService.setStatus(id, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded only when auto-download is on and
                                // the item is cacheable and not a live stream; this branch does
                                // not set result.
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !isNowPlayingItem)) {
                                    // A playing or streaming item that is no longer the current one gets stopped
                                    activity.audioCacheService.setStatus(id, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The now-playing row is marked STREAMING or PLAYING while playing and
                            // PAUSED while paused. In any other service state the row is skipped
                            // through continue and its record keeps its previous state.
                            if (isPlayingThisPlaylist && isNowPlayingItem) {
                                CacheItem.CacheState nowPlayingState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        nowPlayingState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        nowPlayingState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    nowPlayingState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(id, nowPlayingState);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file and flag reconciliation runs, with the same
                    // rules as above; no playing, streaming or queued state is touched.
                    int itemsSize = activity.playlist.size();
                    for (int i = 0; i < itemsSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String id = item.uri;
                            if (activity.audioCacheService.hasItem(id)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(id);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(id, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setDownloaded(id, true);
                                    } else {
                                        activity.audioCacheService.setStatus(id, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Creates the adapter on the first call, with this activity as its three listeners and this
     * screen's row layout; later calls only hand it the current playlist. It then scrolls to the
     * stored listIndex and serves a pending autoplay request.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;
        AudioListAdapter adapter;
        if (recyclerView.getAdapter() == null) {
            adapter = new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio523477);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences savedState = getPreferences(Context.MODE_PRIVATE);
        if (savedState != null) {
            int index = savedState.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Precedence makes the test isStopped() || (isPaused() && !samePlaylist): a
                // stopped service, or one paused on another playlist, starts the row; a playing
                // service is never interrupted. Example: autoPlayTrack 2 while another screen
                // plays means nothing starts and the request is dropped.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    Audio523477.this.playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstTrack = false;
            } else if (playFirstTrack) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                playFirstTrack = false;
            }
        }
    }

    /**
     * Brings the service in line with a freshly loaded playlist. When the service holds a
     * different playlist it returns without touching the service. When it holds another instance
     * of this playlist, the new instance gets the service's current track and player state before
     * being handed over. The only caller passes the field itself, so the matches test below
     * compares against the same object.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginSync();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service plays another instance of this playlist, find its current track
                    int newTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only when its item is the service's
                    // current item; otherwise the current item is searched in the new playlist by
                    // item, then by URI, and -1 means not found.
                    if (newTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newTrackIndex), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            newTrackIndex = newPlaylist.indexOf(playingItem);
                            if (newTrackIndex == -1) {
                                newTrackIndex = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            newTrackIndex = -1;
                        }
                    }
                    // An index that is not valid for the new playlist, such as -1, leaves its
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(newTrackIndex)) {
                        newPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }
                // Set the playlist state from the service
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no playlist or held this same playlist. playCounter
            // is reset to 0 here, as on every other hand-over in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.playCounter = 0;
        }
    }

    /**
     * LOADED and EXPANDED both take the playlist the manager left in its shared slot, reapply the
     * stored modes so preferences win over the saved file, sync the service and rebuild the list.
     * LOADED also saves the playlist and refreshes controls and blinking. EXPANDED and an ERROR
     * carrying ERROR_EXPANDING hide the refresh spinner, and NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaying = false;
            if ("com.mivorio.dev455392.app963495.Audio523477.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Computed before the field is replaced, so it compares the service with the
                    // previous playlist. It stays false when audioService is null, which means the
                    // setPlaylist call below is reached only with a service.
                    isPlaying = servicePlaylist == null || servicePlaylist.isSamePlaylist(Audio523477.this.playlist);
                }
                Playlist.RepeatMode savedRepeatMode = Audio523477.this.getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = Audio523477.this.getShuffleMode();
                Playlist newPlaylist = Audio523477_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    Audio523477.this.playlist = newPlaylist;
                    Audio523477.this.playlist.repeatMode = savedRepeatMode;
                    Audio523477.this.playlist.shuffleMode = savedShuffleMode;
                    Audio523477.this.syncServicePlaylist(Audio523477.this.playlist);
                    Audio523477.this.refreshAdapter();
                    // Make sure the shuffle and repeat icons show the current modes
                    Audio523477.this.updateModeIcons();
                    // Writing the loaded playlist back stores the modes applied above in the
                    // playlist file.
                    Audio523477.this.savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(Audio523477.this.playlist);
                        audioService.playCounter = 0;
                    }
                    // This will enable or disable the seekbar
                    Audio523477.this.updateControls();
                    if (audioService != null && Audio523477.this.isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev455392.app963495.Audio523477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so one is rebuilt from the resource arrays; the result
                // comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev455392.app963495.Audio523477.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isPlaying = servicePlaylist == null || servicePlaylist.isSamePlaylist(Audio523477.this.playlist);
                }
                Playlist.RepeatMode savedRepeatMode = Audio523477.this.getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = Audio523477.this.getShuffleMode();
                Playlist newPlaylist = Audio523477_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    Audio523477.this.playlist = newPlaylist;
                    Audio523477.this.playlist.repeatMode = savedRepeatMode;
                    Audio523477.this.playlist.shuffleMode = savedShuffleMode;
                    Audio523477.this.syncServicePlaylist(Audio523477.this.playlist);
                    Audio523477.this.refreshAdapter();
                    // Make sure the shuffle and repeat icons show the current modes
                    Audio523477.this.updateModeIcons();
                    if (isPlaying) {
                        audioService.setPlaylist(Audio523477.this.playlist);
                        audioService.playCounter = 0;
                    }
                }
                // The spinner is hidden even when the manager left no playlist, so a failed
                // expansion cannot leave it spinning.
                hideRefreshProgress();
            } else if ("com.mivorio.dev455392.app963495.Audio523477.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev455392.app963495.Audio523477.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusName = intent.getStringExtra("com.mivorio.dev455392.app963495.PlaylistManager.extra.STATUS");
                if (playlistStatusName != null) {
                    // The STATUS extra must name a PlaylistStatus constant; valueOf throws
                    // otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" tag.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * With the refresh item available a ProgressBar replaces its icon at once; otherwise the
     * request is remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    void showRefreshProgress() {
        boolean save = true;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            save = false;
        }
        startProgressWhenReady = save;
    }

    /**
     * Restores the icon, if the item exists, and drops any remembered request, so a menu built
     * later does not show a stale spinner.
     */
    void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    private MenuItem refreshMenuItem;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * As in expandPlaylist, the playlist is put in the manager's shared slot before the SAVE
     * intent is sent, so it is there when the manager reads it; completion arrives as
     * PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev455392.app963495.Audio523477.PlaylistManager.action.SAVE", null,
                Audio523477.this, Audio523477_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app963495.PlaylistManager.extra.FILENAME", "Audio523477_playlist.json");
        Audio523477_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the return from the write-settings screen. resultCode is not used; the
        // permission itself is read again, and when granted the flow moves on to the storage
        // permission for the pending row, otherwise the pending pair is cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setAsSoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdSettings.Placement.CONTENT);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarBackground, int listsAccentColor) {
        // The toolbar colour tints the music controls only when a real colour arrives; the lists
        // accent is always passed on, and applyThemeColors treats -1 as "derive from theme".
        if (toolbarBackground != -1) {
            toolbarBackgroundColor = toolbarBackground;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarBackgroundColor);
            }
        }
        applyThemeColors(listsAccentColor);
    }

    /**
     * Scroll offset of the track-info dialog's description. onSaveInstanceState reads it from the
     * live view, onPrepareDialog restores it after layout, and it is reset to 0 whenever freshly
     * fetched info is shown.
     */
    int trackInfoScrollY;

    /**
     * Managed dialogs: id 2 is the track-info dialog, whose inflated view is kept in trackInfoView
     * for onPrepareDialog, and id 3 is the indeterminate progress dialog shown while metadata is
     * fetched. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so onPrepareDialog stops
                                // refilling the views and the flag is saved as false.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch and forgets the item;
                        // removeDialog discards the instance so the next showDialog(3) creates a
                        // new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                return dialog;
            default:
                dialog = super.onCreateDialog(id);
                return dialog;
        }
    }

    private View trackInfoView;

    /**
     * Id 2 fills the dialog from the trackInfo fields. Id 3 starts the metadata fetch for
     * gettingTrackInfo, so every showDialog(3) begins a new fetch; the result reaches
     * showTrackInfoDialogLater, which swaps the progress dialog for dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Nothing is filled unless the dialog is meant to be showing and its view has been
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // A missing title shows the track_has_no_title text instead of hiding the
                    // section.
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section, here and for album, year, stream details and description,
                // shows its heading, divider line and text only when the value is non-empty, and
                // hides all three with GONE otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 3: {
                // Copied into a final local so the callbacks below refer to this item even if the
                // field is cleared meanwhile.
                final AudioItem audioItem = gettingTrackInfo;
                if (audioItem != null) {
                    boolean gettingHtml = audioItem.type.isLiveStream();
                    if (gettingHtml) {
                        // Live streams get their metadata from MetadataLoader. A stream whose last
                        // load failed is not fetched again and goes straight to the dialog with
                        // empty metadata.
                        if (isNewBadHtml(audioItem.uri)) {
                            gettingTrackInfo = audioItem;
                            MetadataLoader.MetadataLoaderCallback callback = new MetadataLoader.MetadataLoaderCallback() {
                                @Override
                                public void onPostExecute(TrackMetadata metadata) {
                                    showTrackInfoDialogLater(audioItem, metadata);
                                    if (metadata == null) {
                                        // A null result records the URI as bad, so the next
                                        // request for the same stream skips the fetch.
                                        lastBadHtml = audioItem.uri;
                                    }
                                }
                            };
                            MetadataLoader asyncTask = new MetadataLoader(callback);
                            trackInfoTask = asyncTask;
                            asyncTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfoDialogLater(audioItem, TrackMetadata.empty());
                        }
                    } else {
                        gettingTrackInfo = audioItem;
                        TrackInfoTask.TrackInfoCallback callback = new TrackInfoTask.TrackInfoCallback() {
                            @Override
                            public void onPostExecute(TrackMetadata metadata) {
                                showTrackInfoDialogLater(audioItem, metadata);
                            }
                        };
                        // Bundled asset tracks are read through an AssetFileDescriptor by
                        // AssetMetadataTask; any other track goes to MetadataTask with its URI.
                        if (audioItem.isAsset()) {
                            AssetMetadataTask asyncTask = new AssetMetadataTask(callback);
                            trackInfoTask = asyncTask;
                            try {
                                String path = audioItem.uri;
                                // After recreation an expandable playlist may still be loading;
                                // each playlist of this screen keeps its assets in "Audio523477".
                                String folder = playlist != null ? playlist.folder : "Audio523477";

                                // The asset path is folder plus "/" plus the item URI, or the URI
                                // alone when the folder is null or empty. Example: folder
                                // "Audio523477" and URI "a.mp3" give "Audio523477/a.mp3".
                                boolean hasFolder = false;
                                if (folder != null) {
                                    if (!"".equals(folder)) {
                                        hasFolder = true;
                                    }
                                }
                                if (hasFolder) {
                                    path = folder + "/" + path;
                                }
                                // openFd throws IOException for a missing asset, and also for a
                                // compressed one, since openFd needs an uncompressed entry.
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                asyncTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ex) {
                                // When the asset cannot be opened the fetch is abandoned and the
                                // dialog shows the item's own data with empty metadata, following
                                // the same steps as showTrackInfoDialogLater.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(audioItem, TrackMetadata.empty());
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            MetadataTask asyncTask = new MetadataTask(callback);
                            trackInfoTask = asyncTask;
                            asyncTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else if (handler != null) {
                    // With no item to fetch, the progress dialog is removed in a posted runnable,
                    // which runs after showDialog has finished with it.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * The task fields are cleared right away in the callback; the dialog switch is posted to the
     * handler. Inside the runnable, showTrackInfo and showingTrackInfo must run before
     * showDialog(2), because onPrepareDialog fills nothing while showingTrackInfo is false.
     */
    private void showTrackInfoDialogLater(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    showTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Audio523477.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio523477_activity_title);
    }

    /**
     * Fills the dialog fields from the item and the fetched metadata. Artist, album and year are
     * set to "", which hides those sections, and the description always comes from the item.
     */
    private void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcast;
        // The check against TrackMetadata.empty() is by identity, so only the exact instance that
        // empty() returns counts as no metadata.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty stream title is placed under the item title after a blank line. Example:
            // "Radio X" and "Live now" give "Radio X", an empty line, then "Live now".
            trackInfoTitle = metadata.getTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getTitle()
                    : item.title;

            // Any non-zero status counts as online.
            int statusTextId = metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;

            // Five lines: online or offline status, current and unique listeners, peak, maximum
            // and bitrate, separated by the platform line separator.
            shoutcast = getString(statusTextId) + lineSeparator +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // The track-info steps the track-info callback classes take on their owner
    static void showTrackInfo(Audio523477 owner, AudioItem item, TrackMetadata m) {
        owner.showTrackInfo(item, m);
    }

    /**
     * Sets every dialog field to null; onPrepareDialog treats null like an empty string and hides
     * the section.
     */
    static void resetTrackInfo(Audio523477 owner) {
        owner.trackInfoTitle = null;
        owner.trackInfoAlbum = null;
        owner.trackInfoArtist = null;
        owner.trackInfoYear = null;
        owner.trackInfoShoutcast = null;
        owner.trackInfoDescription = null;
    }

    // onPrepareDialog fills the views; showDialog hands it the dialog that is showing
    static void updateTrackInfoViews(Audio523477 owner) {
        // Only while the dialog is meant to be visible, so a cleared flag does not reopen a
        // dismissed dialog.
        if (owner.showingTrackInfo) {
            owner.showDialog(2);
        }
    }

    static void prepareTrackInfo(Audio523477 owner) {
        // Moves the next restored description scroll back to the top.
        owner.trackInfoScrollY = 0;
    }

    /**
     * Looks up the seek bar again on each call, because onStop nulls it. With the service playing
     * this playlist, it sets the bar maximum, position and time labels from the service and
     * installs the seek listener; otherwise it disables the bar, resets every label to 0:00 and
     * no_track, stops blinking and redraws the list.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown one only when the title view is
                    // unknown or the text is empty or no_track, so an error message or a title set
                    // by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.length() == 0 || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String trackPositionText;
                    int trackPosition = audioService.getCurrentPosition();
                    if (trackPosition != -1) {
                        seekBar.setProgress(trackPosition);
                        trackPositionText = AudioUtil.formatTime(trackPosition);
                    } else {
                        seekBar.setProgress(0);
                        trackPositionText = "0:00";
                    }
                    setCurrentTimeText(trackPositionText);

                    int trackDuration = audioService.getDuration();
                    String trackDurationText;
                    if (trackDuration != -1) {
                        trackDurationText = AudioUtil.formatTime(trackDuration);
                    } else {
                        trackDurationText = "0:00";
                    }
                    setTotalTimeText(trackDurationText);

                    // Starts the once-per-second progress chain; it ends by itself when playback
                    // stops.
                    if (audioService.isPlaying()) {
                        // Keep the position updated while playing
                        seekBar.postDelayed(updateProgressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call. Only user drags act: they seek the
                // service while it plays this playlist, and they always update the time label.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(AudioUtil.formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // audioService is known to be non-null in this branch, since the enclosing test
                // required it.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private String statusText;

    /**
     * statusText mirrors the title that is shown; the Stopped and NOW_PLAYING_TEXT_CHANGED rules
     * and the saved instance state all read it.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) Audio523477.this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setTotalTimeText(String trackDurationText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) Audio523477.this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(trackDurationText);
        }
    }

    private void setCurrentTimeText(String trackPositionText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) Audio523477.this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(trackPositionText);
        }
    }

    /**
     * Resets the bar and the current-time label to zero, looking up the bar first if onStop has
     * dropped it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Acts only once currentTimeView has been looked up by setCurrentTimeText; it then stops the
     * helper and leaves the label visible.
     */
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Marks the row current in the local playlist, then takes the item from the adapter, so both
     * an adapter and a service are needed to start anything. The whole playlist is handed to the
     * service with its counter reset, and the play action names the row through TRACK_INDEX.
     */
    private void playTrack(int playlistPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(playlistPosition);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(playlistPosition) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playCounter = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio523477.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev455392.app963495.extra.TRACK_INDEX", playlistPosition);
            startService(intent);
            // Forgetting the title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // The play intent also serves for binding when the service is not bound yet;
            // onServiceConnected then refreshes the controls. An already bound service gets an
            // immediate updateControls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playCounter = 0;
                        // Play resumes at the playlist's current index, or row 0 when no playlist
                        // exists.
                        int desiredTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, Audio523477.this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev455392.app963495.extra.TRACK_INDEX", desiredTrackIndex);
                        intent.putExtra("com.mivorio.dev455392.app963495.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio523477.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio523477.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // While the service plays this playlist, previous and next are sent to the
                // service; otherwise only the highlighted row moves in the local playlist and the
                // list is redrawn.
                case R.id.prev: {
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, Audio523477.this, audioService.getClass());
                        startService(intent);
                    } else {
                        // Only move the highlighted track
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Audio523477.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, Audio523477.this, audioService.getClass());
                        startService(intent);
                    } else {
                        // Only move the highlighted track
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Audio523477.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                // Toggles between the two shuffle modes and announces the new one with a toast.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as the -1 RecyclerView uses for no position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Each entry's item id is the row position and its group id is the action, which
                // is how onContextItemSelected recovers both. The ringtone entry is offered only
                // on devices with telephony.
                menu.add(MenuIdTrackInfo, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Menu groups 1 to 4: ringtone, notification sound, alarm sound, share
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Items with id -1 did not come from the track menu and go to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Groups 1 to 3 pass through the write-settings gate first and the storage gate
            // second, with request codes equal to the group ids.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            // Shares buildNowPlayingText for the row as plain text through the system chooser
            // flow; a missing playlist or item shows a toast and sends nothing.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String listeningToText = buildNowPlayingText(audioItem);
                            if (listeningToText.length() == 0) {
                                listeningToText = getString(R.string.listening_to, LaunchConfig.getAppName(this, defaultColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Sets the item to fetch and shows the progress dialog; onPrepareDialog for id 3
            // starts the actual fetch.
            case MenuIdTrackInfo: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        gettingTrackInfo = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 11: {
                // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so the
                        // system does not match it to an earlier PendingIntent with an equal
                        // intent and reuse that one.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.mivorio.dev455392.app963495.audio.action.PLAY", null, Audio523477.this, AudioService.class);
                        intent.putExtra("com.mivorio.dev455392.app963495.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.mivorio.dev455392.app963495.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.mivorio.dev455392.app963495.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev455392.app963495.extra.PLAYLIST_MANAGER_PREFIX", Audio523477_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev455392.app963495.extra.TITLE", title);
                        }
                        // The play intent carries a second PendingIntent that reloads this
                        // screen's playlist file, in addition to the playlist id and the manager's
                        // action prefix.
                        Intent playlistIntent = Audio523477_PlaylistManager.createLoadIntent(Audio523477.this, "Audio523477_playlist.json");
                        intent.putExtra(PlaylistLoadIntent, PendingIntent.getService(Audio523477.this, IdGenerator.nextId(), playlistIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(Audio523477.this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service receives the play PendingIntent directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY true carries it to
                            // AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev455392.app963495.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev455392.app963495.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev455392.app963495.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev455392.app963495.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Audio523477.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // Plain download without autoplay, through the bound service or a
                            // DOWNLOAD intent with AUTOPLAY false.
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev455392.app963495.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev455392.app963495.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev455392.app963495.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling a download needs a bound cache service; without one the selection is
                // ignored.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15:
                // Groups 14 and 15 both play the row, exactly like a row tap.
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only on the row the service is currently playing from this
                // playlist, and they reset the play counter and auto-resume first.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playCounter = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playCounter = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Rewinds the row: the row the service is playing seeks to 0, and the stored cache
            // position is reset when a cache service is bound. Any other row has only its stored
            // position reset, which needs the cache service; the list is redrawn only after a
            // change.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playCounter = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getTrackKey(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getTrackKey(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: {
                // Delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // Deletes the cached copy through the bound service, or through a
                            // DELETE intent to AudioCacheService when none is bound.
                            audioCacheService.delete(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev455392.app963495.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev455392.app963495.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
                // Unknown groups go to the superclass; every group handled above reports the
                // selection as consumed, even when its checks stopped it.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With showShareAction the share item is pinned to the toolbar with its icon; otherwise it
        // is removed from the inflated menu.
        if (showShareAction) {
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
        // The refresh item is remembered so showRefreshProgress can attach the spinner to it, and
        // a spinner requested before the menu existed is shown now; without a refresh action the
        // item is removed and the reference cleared.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio entries that match the stored modes each time the menu opens, so
        // changes made from the toolbar icons show up here.
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu subMenu = shuffleMode.getSubMenu();
            if (subMenu != null) {
                MenuItem modeItem = null;
                Playlist.ShuffleMode selectedShuffleMode = this.getShuffleMode();
                if (selectedShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    modeItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu subMenu = repeatMode.getSubMenu();
            if (subMenu != null) {
                MenuItem modeItem = null;
                Playlist.RepeatMode selectedRepeatMode = this.getRepeatMode();
                int menuItemId = 0;
                switch (selectedRepeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                modeItem = subMenu.findItem(menuItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Shows the no_current_track toast in every case.
            case R.id.goto_current_track:
                Toast.makeText(Audio523477.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Stores the scroll position before rebuilding the playlist, so refreshAdapter can
                // restore it afterwards.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Shuffle entries leave handled false, so the item is also passed to the superclass
            // after the mode changes.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries act and count as handled only when a playlist is loaded.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio523477.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share: {
                String listeningToText = "";
                // Prefers the service's now-playing text, skipping empty and no_track, followed by
                // a shareable URI of the current item. Without a loaded track it uses the local
                // playlist's current row, and with nothing at all it shares listening_to with the
                // app name.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        listeningToText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (listeningToText.length() > 0) {
                            listeningToText += " ";
                        }
                        listeningToText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    listeningToText = buildNowPlayingText(currentItem);
                }
                if (listeningToText.length() == 0) {
                    listeningToText = getString(R.string.listening_to, LaunchConfig.getAppName(this, defaultColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                startActivity(intent);

                handled = true;
                break;
            }
            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }
        return handled;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and playlist state each time the screen loses focus, and clears
        // the configuration-change flag.
        savePlaybackState();
        returningFromConfigChange = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on each start, so a preference change made elsewhere
        // applies on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // Don't rebind already bound services
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Binding with BIND_AUTO_CREATE starts the service if needed; onServiceConnected then
            // reconciles playlists and serves autoplay.
            Intent intent = new Intent("com.mivorio.dev455392.app963495.audio.action.START", null, Audio523477.this, AudioService.class);
            intent.putExtra("com.mivorio.dev455392.app963495.extra.PLAYER_TYPE", 0);
            bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Register receivers
        IntentFilter intentFilter;
        // Receivers are registered with the local broadcast manager only when their field is null,
        // mirroring onStop, which unregisters them and nulls the fields.
        if (audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev455392.app963495.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev455392.app963495.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev455392.app963495.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev455392.app963495.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev455392.app963495.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            // Track changes in the setRingtone service
            intentFilter = new IntentFilter("com.mivorio.dev455392.app963495.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev455392.app963495.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Track changes in the playlist manager service
            intentFilter = new IntentFilter("com.mivorio.dev455392.app963495.Audio523477.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev455392.app963495.Audio523477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev455392.app963495.Audio523477.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev455392.app963495.Audio523477.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev455392.app963495.Audio523477.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Runs with whatever is known at this point; with the service not yet connected it shows
        // the disabled, no_track state until onServiceConnected refreshes it.
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Save the updated playlist
        if (playlistIsExpandable) {
            // An expandable playlist is saved on stop unless the manager is still saving or
            // expanding.
            if (!Audio523477_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind from the audio service, also while the connection is still pending
        if (serviceBound || serviceBinding) {
            // Unbinds when a binding was requested even if it has not connected yet, then clears
            // both flags so onStart binds again.
            unbindService(playlistServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unregister for local broadcasts
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Forgets the views that updateControls and setTrackTitle look up again, and hides the
        // spinner, which also clears startProgressWhenReady.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable(GettingTrackInfo, gettingTrackInfo);
        }
        outState.putString(LastBad7Html, lastBadHtml);
        outState.putBoolean(ShowingTrackInfo, showingTrackInfo);
        // The scroll offset is read from the live dialog view, since the field is only updated
        // here and on reset.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TrackInfoScrollY, trackInfoScrollY);
            }
        }
        outState.putString(TrackInfoTitle, trackInfoTitle);
        outState.putString(TrackInfoAlbum, trackInfoAlbum);
        outState.putString(TrackInfoArtist, trackInfoArtist);
        outState.putString(TrackInfoYear, trackInfoYear);
        outState.putString(TrackInfoShoutcast, trackInfoShoutcast);
        outState.putString(TrackInfoDescription, trackInfoDescription);
        outState.putBoolean(StartProgressWhenActionReady, startProgressWhenReady);
        outState.putBoolean(NeedRefreshAction, needRefreshAction);
        outState.putBoolean(PlaylistIsExpandable, playlistIsExpandable);
        outState.putString(StatusText, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist, the manager's stored status decides the reload: EXPANDED
        // triggers a fresh expansion, SAVED a load with the 24-hour limit, and any other status
        // does nothing.
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio523477_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MaxAgeMillisecs);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Cancels a metadata fetch still in flight so its callback does not show a dialog on a
        // destroyed activity, and drops the service reference; unbinding already happened in
        // onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that teardown is for a configuration change; onPause clears the mark.
        returningFromConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1 to 3 match those passed to requestPermissions in
        // setAsSoundWithPermission, and the row comes from pendingItemIndex because the result
        // does not carry it. A refusal does nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared for every request code, including those passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Display rotation recorded in onCreate, -1 until then.
     */
    private int displayRotation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio523477_activity_title);

        // Inflates the music controls into the stub. setInflatedId(View.NO_ID) lets the inflated
        // root keep its own id, which onToolbarSwatchReady looks up as R.id.music_controls; if
        // inflation yields nothing the stub is hidden.
        ViewStub musicControls = (ViewStub) this.findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain the recycler; the result is used without a null check here and
        // in several handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = LaunchConfig.getDefaultColor(this);
        }

        boolean trackInfoPending;
        // Restores the track-info state. Track info counts as pending when the dialog was showing
        // or an item was still being fetched; a saved title is shown again right away.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(ShowingTrackInfo);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LastBad7Html);
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(GettingTrackInfo);
            if (gettingTrackInfo != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TrackInfoTitle);
            trackInfoAlbum = savedInstanceState.getString(TrackInfoAlbum);
            trackInfoArtist = savedInstanceState.getString(TrackInfoArtist);
            trackInfoYear = savedInstanceState.getString(TrackInfoYear);
            trackInfoShoutcast = savedInstanceState.getString(TrackInfoShoutcast);
            trackInfoDescription = savedInstanceState.getString(TrackInfoDescription);
            trackInfoScrollY = savedInstanceState.getInt(TrackInfoScrollY, 0);
            statusText = savedInstanceState.getString(StatusText);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(StartProgressWhenActionReady);
            needRefreshAction = savedInstanceState.getBoolean(NeedRefreshAction);
            playlistIsExpandable = savedInstanceState.getBoolean(PlaylistIsExpandable);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Track to play once the state of the audio service is known
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // playFirstTrack always starts false; only autoPlayTrack can request playback at creation.
        playFirstTrack = false;

        // When the manager is already loading or expanding, no new request is sent and the result
        // arrives through the receiver registered in onStart. On a fresh start the expandable
        // flags are computed here, and a running expansion shows the spinner.
        if (Audio523477_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio523477_track_types, R.array.Audio523477_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio523477_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            // Expandable playlists are loaded through the manager; an age limit of 0 is passed
            // when track info is pending. Other playlists are built in memory from the resource
            // arrays and shown at once, with no manager round trip.
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio523477_track_types, R.array.Audio523477_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? MaxAgeMillisecs : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.baseName = "Audio523477/playlist_963495_455392_523477";
                Playlist.PlaylistExpander tracksExpander = playlistExpander.addTracks(this, R.array.Audio523477_track_files,
                        R.array.Audio523477_track_titles, R.array.Audio523477_track_descriptions, R.array.Audio523477_track_types);
                tracksExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.activityName = this.getClass().getName();
                // The built playlist is shown at once; refreshAdapter also serves a pending
                // autoplay if the service is already connected.
                playlist = tracksExpander.build();
                this.refreshAdapter();
            }
        }

        // Set the default stream type for audio
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add content ad
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdSettings.Placement.CONTENT);

        // Records the current rotation of the default display.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Applies theme-derived colours now; onToolbarSwatchReady repeats this once a swatch
        // colour is available.
        applyThemeColors(-1);
    }
}
