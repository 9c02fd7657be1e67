/*
 * Plays a playlist's tracks through one MediaPlayer at a time and reports every change as a local
 * broadcast. Commands arrive as start intents in onStartCommand. PLAY can resume the paused track
 * or start the chosen one. For a playlist it does not hold yet, PLAY fires the sender's load
 * intent and waits. The playlist managers hand loaded playlists to keepCurrent from their worker
 * thread, and keepCurrent posts them to the main thread. There adoptPlaylist either starts the
 * waiting track or swaps in the newer copy. startTrack prepares asynchronously, onPrepared starts
 * playback, onCompletion advances through the playlist, and errors or the end of the list stop the
 * service.
 */
package com.mivorio.dev455392.app963495;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// Plays the tracks of a playlist with MediaPlayer and tells the screens through local broadcasts.
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Playing and Paused mean a prepared player exists, which getDuration, getCurrentPosition and
     * seekTo rely on; Preparing lasts from startTrack until onPrepared.
     */
    public enum State {
        Preparing, Stopped, Playing, Paused
    }

    /**
     * The running service, so the playlist managers can hand it the playlists they load.
     */
    private static volatile AudioService runningService;

    /**
     * The screens set it to 0 before they play; the service starts each track at its beginning.
     */
    public int playCounter;
    /**
     * True while a PLAY for a playlist that is still loading waits for onPlaylistLoaded.
     */
    private boolean autoResume;
    /**
     * Id and track index of the PLAY waiting for its playlist; only read while autoResume is true,
     * and an index that is -1 or out of range makes adoptPlaylist start at track 0.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    /**
     * Replaced by adoptPlaylist whenever a newer copy with the same id arrives.
     */
    private Playlist playlist;
    /**
     * The track the player was set up for; null once stopped. It is kept apart from the playlist
     * so that a freshly loaded copy can be pointed back at it.
     */
    private AudioItem currentItem;
    /**
     * A new MediaPlayer for each track; null after releasePlayer.
     */
    private MediaPlayer player;
    private State state = State.Stopped;
    /**
     * Taken from each start intent's PLAYER_TYPE extra, keeping the previous value when the extra
     * is absent, and sent in every STATE_CHANGED broadcast.
     */
    private int playerType;
    private LocalBroadcastManager broadcastManager;
    /**
     * Moves playlists from the managers' worker thread onto the main thread, where startTrack
     * creates the MediaPlayer and its callbacks arrive.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static void onPlaylistLoaded(Playlist playlist) {
        keepCurrent(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        keepCurrent(playlist);
    }

    /**
     * runningService is read once into a local, so onDestroy clearing the field cannot turn it
     * null between the check and the post; with no running service the playlist is dropped.
     */
    private static void keepCurrent(final Playlist loaded) {
        // The managers call from their worker thread.
        final AudioService service = runningService;
        if (service != null) {
            service.handler.post(new Runnable() {
                public void run() {
                    service.adoptPlaylist(loaded);
                }
            });
        }
    }

    private void adoptPlaylist(Playlist loaded) {
        // A playlist without tracks (one not expanded yet) is not taken.
        if (loaded == null || loaded.size() == 0) {
            return;
        }
        // A playlist with another id while nothing waits is ignored. Example: a waiting PLAY for
        // "a/b" at index 3, then a loaded "a/b" with 2 tracks: index 3 is invalid, so play starts
        // at track 0.
        if (autoResume && loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            autoResume = false;
            playlist = loaded;
            playlist.setCurrentIndex(playlist.isValidIndex(pendingTrackIndex) ? pendingTrackIndex : 0);
            startTrack();
        } else if (loaded.isSamePlaylist(playlist)) {
            // The new copy keeps pointing at the track being played.
            int index = currentItem != null ? loaded.indexOf(currentItem) : -1;
            // No current track, or one missing from the new copy (-1), leaves the copy's own
            // current index as it was.
            if (index != -1) {
                loaded.setCurrentIndex(index);
            }
            // The copy gets the service's state because setState only writes to the playlist held
            // at that moment.
            loaded.playerState = state;
            playlist = loaded;
        }
    }

    /**
     * onStartCommand matches each incoming intent's action against these strings.
     */
    public String getPlayAction() {
        return "com.mivorio.dev455392.app963495.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev455392.app963495.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev455392.app963495.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.mivorio.dev455392.app963495.audio.action.NEXT";
    }

    public String getPreviousAction() {
        return "com.mivorio.dev455392.app963495.audio.action.PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the playlist without touching the player or the state.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Setting false drops a waiting PLAY; the pending id and index stay but are no longer read.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True while a prepared track is playing or paused.
     */
    public boolean isTrackLoaded() {
        return state == State.Playing || state == State.Paused;
    }

    /**
     * Remote tracks are played from the network, assets from the app.
     */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : "";
    }

    /**
     * -1 when no track is loaded.
     */
    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    /**
     * -1 when no track is loaded.
     */
    public int getCurrentPosition() {
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (isTrackLoaded()) {
            // Ignored while Preparing or Stopped; the broadcast carries the requested position,
            // not one read back from the player.
            player.seekTo(position);
            Intent intent = newBroadcast("com.mivorio.dev455392.app963495.broadcast.POSITION_CHANGED");
            intent.putExtra("com.mivorio.dev455392.app963495.extra.SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist the defaults SEQUENTIAL and OFF are reported, and setRepeatMode changes
        // nothing.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Published so that keepCurrent can reach this instance; cleared in onDestroy.
        runningService = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        playerType = intent.getIntExtra("com.mivorio.dev455392.app963495.extra.PLAYER_TYPE", playerType);
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            // PAUSE while Preparing, Stopped or already Paused does nothing.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // NEXT with no playlist, or past the end without ALL_TRACKS repeat, stops the service.
            if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
                startTrack();
            } else {
                stop();
            }
        } else if (getPreviousAction().equals(action)) {
            // At the first track the current one starts again.
            if (playlist != null) {
                // Without a playlist PREVIOUS does nothing, whereas NEXT stops.
                playlist.previous();
                startTrack();
            }
        }
        // START only creates the service for binding.
        return START_NOT_STICKY;
    }

    private void play(Intent intent) {
        int index = intent.getIntExtra("com.mivorio.dev455392.app963495.extra.TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra("com.mivorio.dev455392.app963495.extra.PLAYLIST_ID");
        // A null id, or the id of the playlist already held, falls through to play inside that
        // playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // An autoplay request for another playlist: it is loaded first, and adoptPlaylist
            // plays the track once the manager hands it over.
            autoResume = true;
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            // Without a load intent, or when it was cancelled, the request still waits until a
            // playlist with the pending id reaches adoptPlaylist.
            PendingIntent loadIntent = intent.getParcelableExtra("com.mivorio.dev455392.app963495.extra.PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // Ignore
                }
            }
            return;
        }
        // No playlist and no id: there is nothing to play.
        if (playlist == null) {
            return;
        }
        // The paused player resumes in place only when the requested index names the track already
        // loaded; any other request builds a new player and starts from the beginning.
        if (state == State.Paused && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            player.start();
            setState(State.Playing);
        } else {
            // With no track chosen (-1) play starts at the first one.
            playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : 0);
            startTrack();
        }
    }

    private void startTrack() {
        // The old player is always released first, so at most one MediaPlayer exists.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        // A current index that is no longer valid gives null and stops the service.
        if (currentItem == null) {
            stop();
            return;
        }
        // TRACK_CHANGED and the new title go out before the state moves to Preparing.
        broadcastManager.sendBroadcast(newBroadcast("com.mivorio.dev455392.app963495.broadcast.TRACK_CHANGED"));
        Intent textIntent = newBroadcast("com.mivorio.dev455392.app963495.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra("com.mivorio.dev455392.app963495.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(textIntent);
        setState(State.Preparing);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // Asset paths are relative to the playlist's folder, and a null or empty folder
                // means the asset root; e.g. folder "music" with uri "a.mp3" opens "music/a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder != null && !"".equals(playlist.folder)
                        ? playlist.folder + "/" + currentItem.uri : currentItem.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // Closed once setDataSource has taken the descriptor, offset and length.
                afd.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Returns at once; onPrepared or onError follows later on the main looper.
            player.prepareAsync();
        } catch (IOException e) {
            // An IOException from openFd or setDataSource is reported the same way as a player
            // error.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist's repeat and shuffle modes decide what follows.
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            startTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail() {
        // The title is captured before stop() clears currentItem, after which getNowPlayingText
        // would return "".
        String title = getNowPlayingText();
        stop();
        // Sent after Stopped, which clears the title line the message is shown in.
        Intent intent = newBroadcast("com.mivorio.dev455392.app963495.broadcast.ERROR");
        intent.putExtra("com.mivorio.dev455392.app963495.extra.ERROR_MESSAGE",
                getString(R.string.unable_to_play_track, title));
        broadcastManager.sendBroadcast(intent);
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(State.Stopped);
        // stopSelf ends the started state; a client still bound keeps the service alive.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State state) {
        // Each state is also written to the playlist and broadcast with its name and the player
        // type.
        this.state = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = newBroadcast("com.mivorio.dev455392.app963495.broadcast.STATE_CHANGED");
        intent.putExtra("com.mivorio.dev455392.app963495.extra.STATE", state.name());
        intent.putExtra("com.mivorio.dev455392.app963495.extra.PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared so that keepCurrent stops posting playlists to this instance.
        runningService = null;
        super.onDestroy();
    }
}
