/*
 * Plays one playlist at a time with a single reused MediaPlayer, driven by PLAY, PAUSE, STOP, NEXT
 * and PREVIOUS start commands. A PLAY for a playlist it does not hold is parked until the playlist
 * manager hands the playlist back through the static callbacks. These hop to the main thread and
 * reach the running service through the static instance. Tracks are prepared asynchronously:
 * onPrepared starts them, completion advances the playlist and errors stop playback. Every state
 * change is mirrored into the playlist and broadcast locally for screens, which also read the
 * bound service's getters.
 */
package com.dalvevo.alatfal;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

// Plays the tracks of a playlist with a MediaPlayer and reports its state through local broadcasts
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from the new data source until onPrepared; only Playing and Paused count as
     * prepared.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    //========================================================
    // Actions, broadcasts and extras
    //========================================================

    static final String ACTION_PLAY = "com.dalvevo.alatfal.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.dalvevo.alatfal.audio.action.PAUSE";
    static final String ACTION_STOP = "com.dalvevo.alatfal.audio.action.STOP";
    static final String ACTION_NEXT = "com.dalvevo.alatfal.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.dalvevo.alatfal.audio.action.PREVIOUS";

    static final String BROADCAST_STATE_CHANGED = "com.dalvevo.alatfal.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.dalvevo.alatfal.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.dalvevo.alatfal.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.dalvevo.alatfal.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.dalvevo.alatfal.broadcast.ERROR";

    static final String EXTRA_TRACK_INDEX = "com.dalvevo.alatfal.extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = "com.dalvevo.alatfal.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.dalvevo.alatfal.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.dalvevo.alatfal.extra.STATE";
    static final String EXTRA_PLAYER_TYPE = "com.dalvevo.alatfal.extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_POSITION = "com.dalvevo.alatfal.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.dalvevo.alatfal.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.dalvevo.alatfal.extra.ERROR_MESSAGE";

    //========================================================
    // Fields
    //========================================================

    // The running service, for the playlist manager's callbacks
    private static AudioService instance;

    // Where to start the next prepared track (milliseconds)
    public int startPosition;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private PlayerState playerState = PlayerState.Stopped;
    private AudioItem playingItem; // the track handed to the player
    /**
     * True while the current track plays from its URL instead of an asset or downloaded file;
     * reset for each track in playTrack.
     */
    private boolean streaming;
    /**
     * When set, a newer copy of the held playlist that arrives while stopped starts playing at
     * once, in takeUp.
     */
    private boolean autoPlay;

    // A PLAY that waits for its playlist to be loaded
    private String pendingPlaylistId;
    /**
     * The track index for the parked PLAY, where -1 means the playlist's current one.
     */
    private int pendingIndex;

    //========================================================
    // Service methods
    //========================================================

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set here and cleared in onDestroy, so playlist callbacks posted after destruction find
        // null and are dropped.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // A newer command replaces a PLAY still waiting for its playlist
        pendingPlaylistId = null;
        if (ACTION_PLAY.equals(action)) {
            // Defaults to -1, which play() turns into the playlist's current index.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A missing id plays from the held playlist; a different id parks the command.
            if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
                // Wait for the playlist manager to load the playlist (onPlaylistLoaded)
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent is only logged, leaving the command parked until
                        // a newer command clears it.
                        e.printStackTrace();
                    }
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Pausing while Preparing or Stopped does nothing.
            if (isPlaying()) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // An index of -1 from the playlist stops playback instead of playing a track.
                playOrStop(playlist.next(Playlist.AdvanceReason.MANUAL));
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playOrStop(playlist.previous());
            }
        }
        // Not sticky: once killed, the service is not recreated without a new start command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        instance = null;
        if (player != null) {
            // release frees the native player, which cannot be used again afterwards.
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    //========================================================
    // MediaPlayer listeners
    //========================================================

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Example: a startPosition of 30000 resumes the prepared track at 30 s; it is then zeroed
        // so the next track starts from the beginning.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        playOrStop((playlist != null) ? playlist.next(Playlist.AdvanceReason.COMPLETED) : -1);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        onTrackError();
        // Returning true marks the error as handled, so the MediaPlayer does not also call
        // onCompletion, which would advance the playlist.
        return true;
    }

    //========================================================
    // Playlist manager callbacks (called from its worker thread)
    //========================================================

    public static void onPlaylistLoaded(Playlist p) {
        takeUpPlaylist(p);
    }

    public static void onPlaylistExpanded(Playlist p) {
        takeUpPlaylist(p);
    }

    private static void takeUpPlaylist(final Playlist p) {
        // Callbacks come from the manager's worker thread; posting to the main looper runs takeUp
        // on the thread where commands and player callbacks run.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (instance != null) {
                instance.takeUp(p);
            }
        });
    }

    private void takeUp(Playlist p) {
        // Only a parked PLAY for this id takes the playlist outright; any other playlist is
        // adopted only when it matches the held one, and is otherwise ignored.
        if (p.id != null && p.id.equals(pendingPlaylistId)) {
            // A PLAY waited for this playlist
            pendingPlaylistId = null;
            setPlaylist(p);
            play(pendingIndex);
        } else if ((playlist != null) && playlist.matches(p)) {
            // Same playlist, newer copy: keep the current item and the play modes without interrupting it
            p.repeatMode = playlist.repeatMode;
            p.shuffleMode = playlist.shuffleMode;
            AudioItem item = getCurrentItem();
            // Example: if the playing URL sits at position 3 of the new copy, the copy's current
            // index becomes 3; with no match its index stays as loaded.
            for (int i = 0; (item != null) && (i < p.size()); i++) {
                if (AudioItem.isSameItem(item, p.getItem(i))) {
                    p.setCurrentIndex(i);
                    break;
                }
            }
            setPlaylist(p);
            if (autoPlay && isStopped()) {
                play(-1);
            }
        }
    }

    //========================================================
    // Playback
    //========================================================

    // Resumes the paused track or plays the index (-1: the playlist's current index, else the first)
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // Resuming needs the paused track's URL at that index; any other track, or a Preparing or
        // Stopped player, goes through playTrack.
        if (isPaused() && AudioItem.isSameItem(playlist.getItem(index), playingItem)) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(PlayerState.Playing);
        } else {
            playTrack(index);
        }
    }

    private void playOrStop(int index) {
        if (index == -1) {
            stop();
        } else {
            playTrack(index);
        }
    }

    private void playTrack(int index) {
        // When the playlist gives no item for the index, playback stops instead.
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        playingItem = item;
        // The player and its listeners are created once; later tracks reset it to the idle state,
        // the only state in which setDataSource is allowed.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }
        // The Preparing state and the track broadcasts go out before the source is set, so a
        // failure right after is reported as Stopped plus an error.
        setState(PlayerState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        try {
            streaming = false;
            if (item.isAsset()) {
                // Example: folder "music" and url "a.mp3" open the asset "music/a.mp3"; with no
                // folder the url is used as it is.
                String path = ((playlist.folder != null) && !playlist.folder.isEmpty()) ? playlist.folder + "/" + item.url : item.url;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // Closing the descriptor right after setDataSource is allowed, because the player
                // keeps its own reference.
                fd.close();
            } else {
                // A downloaded copy, else the URL itself
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                // Only a complete download whose file still exists is played; a deleted file falls
                // back to streaming.
                String path = ((cache != null) && cache.isDownloaded(item.url)) ? cache.getPath(item.url) : null;
                if ((path != null) && new File(path).exists()) {
                    player.setDataSource(path);
                } else {
                    streaming = true;
                    player.setDataSource(item.url);
                }
            }
            // prepareAsync returns at once, and onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException e) {
            onTrackError();
        }
    }

    private void stop() {
        if (player != null) {
            // reset() rather than stop(): stop() is an error while preparing
            player.reset();
        }
        // Stopped is set and broadcast even when no player was ever created.
        setState(PlayerState.Stopped);
    }

    private void onTrackError() {
        // The reset returns the player to idle so the next playTrack can set a new source.
        player.reset();
        setState(PlayerState.Stopped);
        // The message names the failing track by title, or by URL when it has no title.
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, getItemText(playingItem))));
    }

    private void setState(PlayerState state) {
        playerState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        // This service sends 0 as the player type.
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    // The item's title, its url when it has none
    private static String getItemText(AudioItem item) {
        return ((item.title != null) && !item.title.isEmpty()) ? item.title : item.url;
    }

    //========================================================
    // Members used by the screen
    //========================================================

    public String getPlayAction() {
        // These getters expose the package-private action names to callers outside the package.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new playlist takes on the service's current state, so its playerState is right
            // before the next change.
            playlist.playerState = playerState;
        }
    }

    public AudioItem getCurrentItem() {
        return (playlist != null) ? playlist.getCurrentItem() : null;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    public boolean isPrepared() {
        return isPlaying() || isPaused();
    }

    public boolean isStreaming() {
        return streaming;
    }

    public int getDuration() {
        // Returns -1 while Preparing or Stopped, when the player has no duration to give.
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        // Seeks before preparation are ignored, not queued.
        if (isPrepared()) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, repeat defaults to OFF and shuffle to SEQUENTIAL.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        return (item != null) ? getItemText(item) : "";
    }
}
