/*
 * Shows an audio playlist and drives playback by binding to AudioService and AudioCacheService,
 * sending them action intents and updating its controls from local broadcasts. The playlist either
 * comes from four string-array resources built in onCreate or, when expandable, from the
 * Audio626283_PlaylistManager service through load, expand and save intents whose results come
 * back as broadcasts to PlaylistManagerReceiver. onStart binds both services and registers three
 * receivers, and onStop saves, unbinds and unregisters them, so the receivers only act between
 * those two calls. The playlist, audioService and audioCacheService fields are shared by
 * receivers, menu handlers and service connections, and the shuffle and repeat modes saved in
 * shared preferences take priority over the playlist's own modes.
 */
package com.dalvevo.alatfal;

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
import android.content.res.Resources;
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
import android.support.v7.app.AlertDialog;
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
import java.util.ArrayList;

/**
 * The activity passes itself as the click, selection and context listener when refreshPlaylistView
 * creates the PlaylistAdapter, so row taps and long-presses arrive at onTrackSelected and
 * onCreateTrackMenu here.
 */
public class Audio626283 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {

    //========================================================
    // Inner and anonymous classes
    //========================================================

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every action is ignored unless isPlaylistActive() reports that the bound service holds
         * this screen's playlist, so playback started from another screen's playlist never moves
         * these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("com.dalvevo.alatfal.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dalvevo.alatfal.extra.STATE");
                intent.getIntExtra("com.dalvevo.alatfal.extra.PLAYER_TYPE", 0);
                // The state travels as an enum name, so a missing extra makes valueOf throw
                // NullPointerException and an unknown name makes it throw
                // IllegalArgumentException.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateString);
                switch (playerState) {
                    // Preparing clears position and time to 0:00 and passes true to
                    // updatePlayPauseButtons, so the pause button already shows while the track
                    // loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // A pause keeps the current position on screen and starts the blinking of the
                    // elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    // Playing rereads duration, position and title from the service through
                    // updatePlaybackUi, which also schedules the once-a-second progress updates.
                    case Playing: {
                        isPlaybackSyncEnabled();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    }
                    case Stopped:
                        // onStop nulls seekBar, so a stop broadcast that arrives after a restart
                        // fetches the view again before resetting it.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        // The title is blanked after a stop, except when it already shows the
                        // no-track text, which is left in place.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Each state broadcast makes every row rebind, so the rows pick up the new player
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvevo.alatfal.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position is in the same units as the seek bar's maximum, which
                // updatePlaybackUi sets from audioService.getDuration(). The early return means
                // nothing after this block runs when the bar exists.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dalvevo.alatfal.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                    return;
                }
                isProgressSyncEnabled();
            } else if ("com.dalvevo.alatfal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingSyncEnabled();
                // A null or empty now-playing text is replaced by the no-track string. When the
                // service is stopped, any other text is blanked instead, unless the title already
                // shows no-track.
                String trackTitle = intent.getStringExtra("com.dalvevo.alatfal.extra.NOW_PLAYING_TEXT");
                if (trackTitle == null || (trackTitle.length() == 0)) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            trackTitle = "";
                        }
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.dalvevo.alatfal.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do for track changes
            } else if ("com.dalvevo.alatfal.broadcast.ERROR".equals(action)) {
                // Errors reuse the title slot, and a broadcast without a message leaves the
                // current title unchanged.
                String error = intent.getStringExtra("com.dalvevo.alatfal.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvevo.alatfal.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // do nothing at this point

            } else if ("com.dalvevo.alatfal.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Applies the playlist manager's results. Load and expand results replace the playlist
         * field with the manager's static loaded playlist and push it to the service and the
         * adapter.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // These defaults are overwritten in the load and expand branches before they are read.
            boolean servicePlaylistWasInUse = false;
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            Playlist loadedPlaylist = null;

            // Whether the service was idle or on the old playlist must be worked out before the
            // playlist field is replaced. Afterwards the comparison would be made against the new
            // object.
            if ("com.dalvevo.alatfal.Audio626283.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Whether the service was using the current playlist
                servicePlaylistWasInUse = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

                // The modes are read before the swap and then written onto the loaded playlist.
                // Because getRepeatMode and getShuffleMode prefer the saved preferences, the
                // user's choice wins over the modes stored in the playlist file.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                // The manager hands the result over through a static field rather than the
                // broadcast, so a null here means nothing was loaded and the UI is left unchanged.
                loadedPlaylist = Audio626283_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // Set repeat and shuffle modes from the UI
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist runs before the adapter refresh. It can move the new
                    // playlist's current index onto the track the service is playing, so the
                    // highlighted row is right on the first bind.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The freshly loaded playlist, now carrying the UI's modes, is written
                    // straight back through savePlaylist.
                    savePlaylist();

                    // Only a service that was idle or on the old playlist receives the new one,
                    // with startPosition reset to 0. A service playing some other playlist is left
                    // alone.
                    if (servicePlaylistWasInUse) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    isPlaybackSyncEnabled();
                    updatePlaybackUi();
                    isProgressSyncEnabled();

                    // After a reload, a paused service resumes the blinking of the elapsed time,
                    // which the adapter refresh and updatePlaybackUi do not restart on their own.
                    if ((audioService != null) && isPlaylistActive() && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                        startTimeBlink();
                    }
                    isCacheSyncEnabled();
                }

            } else if ("com.dalvevo.alatfal.Audio626283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If there's no playlist file, expand the list
                expandPlaylist();

            } else if ("com.dalvevo.alatfal.Audio626283.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Whether the service was using the current playlist
                servicePlaylistWasInUse = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

                // The expand branch mirrors the load branch, but it does not call savePlaylist,
                // because expandPlaylist already asks the manager to save with
                // SAVE_AFTER_EXPANDING.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio626283_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // Set repeat and shuffle modes from the UI
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // As in the load branch, only a service that had no playlist or held the old
                    // one gets the expanded playlist.
                    if (servicePlaylistWasInUse) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isCacheSyncEnabled();
                }

                // Stop refresh icon spin even if there were no tracks
                stopRefreshSpin();

            } else if ("com.dalvevo.alatfal.Audio626283.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.dalvevo.alatfal.Audio626283.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is an enum name, and valueOf throws for an unknown one. Only
                // ERROR_EXPANDING has an effect, which is to stop the refresh spinner that
                // expandPlaylist started.
                String statusString = intent.getStringExtra("com.dalvevo.alatfal.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheSyncEnabled();
        }
    }

    /**
     * Background pass that reconciles cache records with the playlist and returns a Boolean
     * telling whether any record was changed. host must be set before execute, because
     * doInBackground dereferences it immediately. It reads the host's fields from the worker
     * thread.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio626283 host;

        @Override
        protected final Object doInBackground(Object[] params) {
            // A null playlist or an unbound cache service skips all work, and the task then
            // returns false.
            Playlist playlist = host.playlist;
            boolean playlistChanged = false;

            // Sync the cache states with the playlist, checking that cached files still exist.
            if ((playlist != null) && (host.audioCacheService != null)) {
                // Read-only media counts as ready, because this pass only checks whether cached
                // files still exist.
                boolean externalStorageReady;
                String storageState = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
                    externalStorageReady = true;
                } else {
                    externalStorageReady = false;
                }
                // The connectivity result only matters for starting queued downloads further down.
                boolean connected = ConnectivityChecker.isConnected();

                // With the player bound, the pass also aligns play states. Without it, the else
                // branch below only checks that files exist.
                if (host.audioService != null) {
                    boolean servicePlaylistInUse = host.playlist.matches(host.audioService.getPlaylist());
                    AudioItem currentTrack;
                    // When the service plays another playlist, a placeholder item stands in as the
                    // current track. servicePlaylistInUse being false already blocks both
                    // current-track branches below.
                    if (servicePlaylistInUse) {
                        currentTrack = host.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.emptyItem();
                    }
                    int count = host.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentTrack;
                            // Only filenames are compared, ignoring case, so two URLs that point
                            // at the same file name under different locations still count as the
                            // current track.
                            if ((currentTrack != null) && (item.url != null) && (currentTrack.url != null)) {
                                // Compare filenames only
                                isCurrentTrack = AudioItem.getFilename(item.url).equalsIgnoreCase(AudioItem.getFilename(currentTrack.url));
                            } else {
                                isCurrentTrack = false;
                            }
                            // URLs the cache has no record of are skipped by all the cache
                            // updates. They can still reach the current-track status update below.
                            if (host.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(url);

                                // Items from the playlist folder are marked incomplete when the
                                // file is missing or storage is unavailable. Downloaded entries
                                // are confirmed complete when the file exists and otherwise reset
                                // to NONE. Each downloaded entry counts as a change either way.
                                if (cacheItem.isPlaylistItem) {
                                    // Playlist item - see if it exists
                                    if (!(externalStorageReady && host.fileExists(cacheItem.filename))) {
                                        host.audioCacheService.setItemComplete(url, false);
                                        playlistChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Downloaded file
                                    if (externalStorageReady && host.fileExists(cacheItem.filename)) {
                                        host.audioCacheService.setItemComplete(url, true);
                                    } else {
                                        host.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only while connected and only
                                // for downloadable, non-live items. Playing or streaming entries
                                // that are not the service's current track are reset to STOPPED.
                                if (connected && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        host.audioCacheService.download(item.url);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!servicePlaylistInUse || !isCurrentTrack)) {
                                    host.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }

                            // Also sync UI with playing track
                            if (servicePlaylistInUse && isCurrentTrack) {
                                // The current track's record mirrors the service: playing is
                                // STREAMING or PLAYING depending on isStreaming, paused is PAUSED,
                                // and any other state leaves the record as it is.
                                CacheItem.CacheState cacheState;
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!host.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                host.audioCacheService.setItemStatus(url, cacheState);
                                playlistChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the player only existence checks run. The continue statements skip
                    // records that are still valid, so playlistChanged is set only when something
                    // was corrected.
                    int count = host.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (host.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(url);
                                if (cacheItem.isPlaylistItem) {
                                    if (externalStorageReady && host.fileExists(cacheItem.filename)) {
                                        continue;
                                    }
                                    host.audioCacheService.setItemComplete(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (externalStorageReady && host.fileExists(cacheItem.filename)) {
                                        host.audioCacheService.setItemComplete(url, true);
                                    } else {
                                        host.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                }
            } else if (host.playlist != null) {
                AudioCacheService audioCacheService = host.audioCacheService;
            }
            // Returned as an Object because the AsyncTask is raw, and unboxed again in
            // onPostExecute.
            return playlistChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The adapter is redrawn only when the task was not cancelled and a record changed.
            Boolean playlistChanged = (Boolean) result;
            if (!isCancelled() && playlistChanged && (host.recyclerView != null)) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    //========================================================
    // Fields
    //========================================================

    int themeColor = -1;

    /**
     * Swatch color from onToolbarSwatchReady, painted behind the music controls.
     */
    private int toolbarColor;

    // Saved instance state
    String trackInfoTitle;
    /**
     * The trackInfo fields hold the text of dialog 2. showTrackInfo writes them, onPrepareDialog
     * shows them, and they go through the instance-state bundle so the dialog can be rebuilt after
     * recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track info dialog. It is saved only while the dialog is showing, and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Mirrors the text given to setTrackTitle, even when the view is missing. It is saved across
     * recreation and compared with the no-track string to decide when the title may be replaced.
     */
    private String statusText;

    // Handling

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Local broadcasts stay inside the app process, and all three receivers are registered on this
     * manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Item whose info the progress dialog 3 is loading. A non-null value is saved in the bundle,
     * which makes onCreate treat track info as pending and load the playlist with a max age of 0.
     */
    AudioItem pendingTrackInfoItem;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index kept across the
     * permission dialogs and the settings screen. -1 means no request is pending.
     */
    private int pendingPermissionCode = -1, pendingTrackIndex = -1;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * onStop cancels and clears this task so it does not outlive the bound cache service.
     */
    private CacheSyncTask cacheTask;

    // Stream type selection
    private PlayerType playerType = PlayerType.STREAM;

    // Service connection
    private AudioService audioService;
    /**
     * Set by the player connection's onServiceConnected and cleared by onServiceDisconnected or
     * onStop.
     */
    private boolean serviceBound;
    /**
     * Stops onStart from issuing a second bind while an earlier bind has not connected yet.
     */
    private boolean bindingInProgress;

    // Audio cache service connection
    private AudioCacheService audioCacheService;
    private AudioCacheApi trackCache;
    private boolean cacheBound;

    // Track info task
    TrackInfoTask trackInfoTask;

    // Views
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    /**
     * Cleared in onStop and looked up again by updatePlaybackUi, so the progress updater only
     * finds a bar after the next UI refresh.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * One Toast is reused, so quick shuffle or repeat taps replace the shown text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    /**
     * URL last marked as returning bad HTML, compared by isDifferentBadHtml. A live stream with
     * this URL skips the metadata lookup. It is volatile so writes from other threads are seen,
     * and it is saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * True while track info dialog 2 is meant to be visible. Its OK and cancel handlers clear it,
     * and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The screen's playlist. It can be replaced by the playlist manager's result or by the
     * service's own instance once the player connects.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private static boolean sAllowed = true;
    /**
     * Static, so every instance shares one checker for isParentReachable.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    /**
     * When set, refreshPlaylistView or the player connection starts track 0 if the service is
     * idle. onCreate clears it on each creation.
     */
    private boolean pendingRefresh;
    /**
     * Set while a configuration change retains the instance and cleared again in onPause.
     */
    private boolean retaining;

    /**
     * Track index taken from the launching intent, with -1 meaning none. It is consumed once, by
     * refreshPlaylistView or the player connection, whichever reaches it first with both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Whether the playlist comes from the playlist manager rather than the resource arrays. It
     * decides whether onRestart reloads and whether onStop saves.
     */
    private boolean playlistExpandable;

    // Themed foreground colors
    private int accentColor = 0xdfffffff;
    /**
     * Initial colors, used until applyThemeColors runs at the end of onCreate. Indicators use
     * dimColor when off and accentColor when on.
     */
    private int dimColor = 0xdfffffff;
    /**
     * Records a spinner request made before the refresh menu item exists. onCreateOptionsMenu
     * replays it, and the value survives recreation through the bundle.
     */
    private boolean refreshSpinning;

    /**
     * These flags decide which entries onCreateTrackMenu adds and whether onContextItemSelected
     * acts on the matching groups.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    /**
     * Keeps the refresh item in the options menu. It is true whenever the playlist is expandable.
     */
    private boolean needsRefreshAction;

    private boolean shareActionEnabled = true;

    /**
     * Visibility phase of the elapsed-time text, flipped on each run of the blink runnable.
     */
    private boolean blinkOn = false;

    // Blink timer
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    //========================================================
    // AndromoActivity methods
    //========================================================

    @Override
    protected void setContentView() {
        // Layout hook called by the base activity in place of a direct setContentView in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views must exist before any handler runs, so controls are wired first, then state is
        // restored, the playlist is loaded or built, and theme colors are applied last.
        super.onCreate(savedInstanceState);

        // Kept in a field because onStart and onStop register and unregister every receiver
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio626283_activity_title);

        // The controls live in a ViewStub, so the buttons below can only be found after it is
        // inflated.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 leaves the inflated root with the id from its own layout file,
            // which onToolbarSwatchReady looks up as R.id.music_controls.
            viewStub.setInflatedId(-1);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons
        if (playButton == null) {
            // Each control is wired only if the layout has it, so layouts without some of these
            // buttons still work.
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton;
        imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // recyclerView is dereferenced without a null check here, so the layout must contain
        // R.id.recycler. layoutManager is kept for saving and restoring the scroll position.
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // themeColor starts at -1 and is looked up once, then reused as the color argument to
        // AppConfig.getAppName in the share fallback.
        if (themeColor == -1) {
            themeColor = AppConfig.getThemeColor(this);
        }

        // Check options
        boolean autoShowTrackInfo = false;
        // Restoring state first matters: showingTrackInfo and a pending track-info item both force
        // the playlist load below to use a max age of 0.
        if (savedInstanceState != null) {
            autoShowTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = autoShowTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null pending item means a lookup was in progress, so track info is treated as
            // shown even if the dialog flag was false.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                autoShowTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The saved spinner request is replayed once the refresh menu item exists.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack defaults to -1 when the launcher did not ask for a track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingRefresh = false;
        // While the manager is busy loading or expanding, its broadcast will deliver the playlist,
        // so this activity only restores flags and the spinner. Otherwise it starts a load or
        // builds the playlist locally.
        if (!Audio626283_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needsRefreshAction = true;
                // One day is 1 * 24 * 60 * 60 * 1000 = 86,400,000 ms, the same value onRestart
                // passes. A max age of 0 is used when track info is showing or pending.
                long defaultMaxAgeMillis = 1 * 24 * 60 * 60 * 1000;
                loadPlaylist((autoShowTrackInfo || showingTrackInfo) ? 0 : defaultMaxAgeMillis);
            } else {

                // A non-expandable playlist is built synchronously from four parallel string
                // arrays and given the same name and id that expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio626283/playlist_0";
                builder.state = Playlist.PlaylistBuilder.BuildState.BUILDING;

                Resources resources = getResources();
                String[] trackFiles = resources.getStringArray(R.array.Audio626283_track_files);
                String[] trackTitles = resources.getStringArray(R.array.Audio626283_track_titles);
                String[] trackDescriptions = resources.getStringArray(R.array.Audio626283_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Audio626283_track_types);
                builder.items = null;
                builder.state = Playlist.PlaylistBuilder.BuildState.BUILDING;
                build:
                {
                    // Items are built only when all four arrays exist and share one length. For
                    // example, 5 files with 4 descriptions leave items null, but the block still
                    // marks the playlist BUILT with a timestamp.
                    if ((trackFiles != null) && (trackTitles != null) && (trackDescriptions != null) && (trackTypes != null) && (trackFiles.length == trackTitles.length) && (trackFiles.length == trackDescriptions.length)
                            && (trackFiles.length == trackTypes.length)) {
                        builder.items = new ArrayList<AudioItem>(trackFiles.length);
                        for (int i = 0, trackFilesLength = trackFiles.length; i < trackFilesLength; i++) {
                            // Breaking to the label skips the timestamp and the BUILT state,
                            // leaving a partially filled item list.
                            if (builder.state == Playlist.PlaylistBuilder.BuildState.CANCELLED) {
                                break build;
                            }
                            String url = trackFiles[i];
                            // The type string is an enum name, so an unknown value throws
                            // IllegalArgumentException and stops onCreate.
                            AudioItem.AudioType audioType = AudioItem.AudioType.valueOf(trackTypes[i]);
                            AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
                            itemBuilder.url = url;
                            itemBuilder.title = trackTitles[i];
                            itemBuilder.description = trackDescriptions[i];
                            itemBuilder.type = audioType;
                            AudioItem item = itemBuilder.build();
                            builder.items.add(item);
                        }
                    }
                    // The build time becomes the playlist timestamp, which syncServicePlaylist
                    // compares.
                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.PlaylistBuilder.BuildState.BUILT;
                }

                // The current mode settings are applied, and the class name becomes the playlist
                // id.
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // With no saved state, the refresh flags are derived from the playlist directly. With
            // saved state they were restored above.
            if (savedInstanceState == null) {
                // Otherwise we will have restored settings already
                needsRefreshAction = Playlist.isExpandable(this);
                playlistExpandable = needsRefreshAction;
            }
            // Only an expand, not a load, shows the spinner, matching the spin that expandPlaylist
            // starts.
            if (Audio626283_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // Set volume controls to media channel
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads
        LinearLayout linearLayout = findViewById(R.id.contentAdLayout);
        // The same ad loading is repeated by onDelayedAdLoad.
        AdHelper.loadAds(this, linearLayout);

        // The rotation is captured once here and not updated by the rest of the code shown.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors read the accent from the toolbar theme until a swatch arrives.
        applyThemeColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int titleTextColor) {
        // -1 means no swatch color, so the controls keep their background. The title color is
        // still applied either way, and -1 again means the theme color.
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleTextColor);
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is updated before the view lookup, so the text is kept for instance state
        // even when the view is not yet found.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio626283_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Static checker shared by all instances, queried with the "material" key.
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout linearLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAds(this, linearLayout);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is on, the share item is forced into the action bar with its icon.
        // Otherwise it is removed from the inflated menu.
        if (shareActionEnabled) {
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

        // refreshMenuItem is kept so startRefreshSpin can swap in a ProgressBar. A spin requested
        // before the menu existed is replayed here.
        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpin();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class finishes the menu through its inflater overload, and its result is what
        // this method returns.
        result = super.onCreateOptionsMenu(inflater, menu, true);

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check menu items
        MenuItem modeItem;
        // The checked shuffle entry follows getShuffleMode. Any mode other than SEQUENTIAL checks
        // the "on" item.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                modeItem = shuffleMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat entry defaults to off, and the switch moves it to single or all for
                // the other two modes.
                int modeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                modeItem = repeatMenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        AudioItem item;
        // Menu entries are added only for a valid index. The group id encodes the action and the
        // item id carries the track index, which onContextItemSelected decodes.
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry is added only when the item exists, though a missing item still
                // gets the other entries under a generic header.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only when isPhoneAvailable() is true.
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        int trackIndex;
        // The item id is the track index from onCreateTrackMenu, and -1 falls through to the base
        // class. Groups map to actions: 1 to 3 ringtone types, 4 share, 6 info, 11 download and
        // play, 12 download, 13 cancel download, 14 and 15 play, 16 pause, 17 stop, 18 rewind to
        // 0, 19 delete.
        trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // Write-settings access is checked first. Without it the system settings
                        // screen is opened, and with it setRingtoneWithPermission goes on to check
                        // storage permission.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    return true;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    return true;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    return true;
                case 4:
                    if (shareEnabled) {
                        AudioItem audioItem;
                        if (playlist != null) {
                            audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                // describeTrack returns the listening-to text. If that comes out
                                // empty, the app name is wrapped in the same string instead.
                                String trackName = describeTrack(audioItem);
                                if (trackName.length() == 0) {
                                    String appName = AppConfig.getAppName(this, themeColor);
                                    trackName = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackName);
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
                    return true;
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // The item is held in pendingTrackInfoItem. onPrepareDialog for dialog
                            // 3 picks it up and starts the matching info task.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                }
                return true;
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Live streams and non-downloadable items are skipped. Otherwise the track
                        // is downloaded first and then played through a PendingIntent that the
                        // cache service fires.
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Download the item, then play it through a pending intent
                            int pendingPlayRequestCode = RequestIds.next();
                            Playlist p = playlist;
                            String trackTitle = audioItem.title;
                            Intent playIntent = new Intent("com.dalvevo.alatfal.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.dalvevo.alatfal.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.dalvevo.alatfal.extra.PLAYER_TYPE", 0);
                            if (p != null) {
                                playIntent.putExtra("com.dalvevo.alatfal.extra.PLAYLIST_ID", p.id);
                            }
                            playIntent.putExtra("com.dalvevo.alatfal.extra.PLAYLIST_MANAGER_PREFIX", Audio626283_PlaylistManager.getPrefsName());
                            if ((trackTitle != null) && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.dalvevo.alatfal.extra.TITLE", trackTitle);
                            }
                            // The load intent travels inside the play intent, so AudioService can
                            // reload this playlist file itself when it handles the play request.
                            intent = Audio626283_PlaylistManager.createLoadIntent(this, "Audio626283_playlist.json");
                            int pendingIntentId = RequestIds.next();
                            // Each PendingIntent gets a fresh request code from RequestIds, so it
                            // is not merged with another pending intent that has the same intent
                            // and code.
                            PendingIntent pendingLoadIntent = PendingIntent.getService(this, pendingIntentId, intent, 0);
                            playIntent.putExtra("com.dalvevo.alatfal.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, pendingPlayRequestCode,
                                    playIntent, 0);
                            if (pendingPlayIntent != null) {
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent carries the URL, the autoplay flag and the play
                                // PendingIntent to a started service.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.url, false, true, pendingPlayIntent);
                                } else {
                                    intent = new Intent(
                                            "com.dalvevo.alatfal.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dalvevo.alatfal.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.dalvevo.alatfal.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dalvevo.alatfal.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio626283");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                return true;
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.dalvevo.alatfal.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvevo.alatfal.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.dalvevo.alatfal.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.download(audioItem.url);
                            }
                        }
                    }
                }
                return true;
                case 13: {
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Cancel a queued or running download
                            AudioCacheService cacheService = audioCacheService;
                            String url = audioItem.url;
                            // Cancelling only applies to QUEUED or DOWNLOADING entries, and it is
                            // sent to FileDownloader with the URL, a timestamp and the current
                            // cache filename.
                            if ((cacheService.cache != null) && (url != null) && (url.length() > 0)) {
                                CacheItem.CacheState state = cacheService.cache.getState(url);
                                if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                                    Intent cancelIntent = new Intent("com.dalvevo.alatfal.FileDownloader.action.CANCEL", null,
                                            cacheService.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.dalvevo.alatfal.extra.FROM_URI", url);
                                    cancelIntent.putExtra("com.dalvevo.alatfal.extra.TIMESTAMP", System.currentTimeMillis());
                                    cancelIntent.putExtra("com.dalvevo.alatfal.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);
                                    cacheService.startService(cancelIntent);
                                }
                            }
                        }
                    }
                }
                return true;
                case 14:
                case 15: {
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio626283");
                }
                return true;
                case 16: {
                    // Pause and stop act only when this row is the current track of the playlist
                    // the service is playing. Otherwise the menu choice does nothing.
                    if ((audioService != null) && (playlist != null)
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
                case 17: {
                    if ((audioService != null) && (playlist != null)
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
                case 18: {
                    // Rewinding the current track seeks the service to 0 and, if bound, clears the
                    // cached position. For other tracks only the cached position is cleared.
                    // Without a cache service, a non-current track is left unchanged.
                    boolean changed = false;
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getItemUrl(trackIndex), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getItemUrl(trackIndex), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                return true;
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Deleting goes through a started DELETE intent when the cache service
                            // is unbound, and through a direct call otherwise.
                            if (audioCacheService == null) {
                                intent = new Intent("com.dalvevo.alatfal.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvevo.alatfal.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem.url);
                            }
                        }
                    }
                }
                return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        // Also reached for item id -1, which onCreateTrackMenu does not produce for a valid track.
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle items leave handled false, so the base class also sees them. Repeat items are
        // handled only when a playlist exists.
        int id = item.getItemId();
        boolean handled = false;

        switch (id) {
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                } else {
                    handled = false;
                }
                break;

            case R.id.share:
                String trackDescription = "";
                // A prepared service supplies the share text: the listening-to phrase with the
                // now-playing title (unless it is empty or no-track), then the item's public URL.
                // For example, title "Intro" with a public URL gives the phrase, a space, then the
                // URL.
                if ((audioService != null) && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasPublicUrl()) {
                            if (trackDescription.length() > 0) {
                                trackDescription += " ";
                            }
                            trackDescription += currentItem.url;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // With no prepared service, the playlist's current item is described, provided
                    // an index is selected.
                    trackDescription = describeTrack(playlist.getCurrentItem());
                }

                // If nothing describes the track, the share text falls back to the app name
                // wrapped in the listening-to string.
                if (trackDescription.length() == 0) {
                    String appName = AppConfig.getAppName(this, themeColor);
                    trackDescription = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(intent);
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before expanding, so restoreListPosition scrolls back
                // to it once the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio626283");
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopMessage = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopMessage);
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (handled) {
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshes the player preference each time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // The player service is bound only when it is neither bound nor already binding.
        // BIND_AUTO_CREATE starts it if needed.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent("com.dalvevo.alatfal.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvevo.alatfal.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound unless a connection is already up.
        if (!cacheBound) {
            bindService(new Intent("com.dalvevo.alatfal.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null. onStop unregisters and nulls
        // them, so each start registers once.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.dalvevo.alatfal.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.dalvevo.alatfal.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.dalvevo.alatfal.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.dalvevo.alatfal.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.dalvevo.alatfal.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.dalvevo.alatfal.SetRingtoneService.RINGTONE_SET");
            audioFilter.addAction("com.dalvevo.alatfal.SetRingtoneService.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(this.ringtoneReceiver, audioFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.dalvevo.alatfal.Audio626283.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dalvevo.alatfal.Audio626283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dalvevo.alatfal.Audio626283.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dalvevo.alatfal.Audio626283.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dalvevo.alatfal.Audio626283.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }

        // Before the player connects, this shows the service-less state: a disabled bar, 0:00
        // times and the no-track title.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to an expandable playlist re-expands it if the manager's last status was
        // EXPANDED. If the status was SAVED, it reloads from file with the one-day max age.
        if (playlistExpandable) {
            AdHelper.reset();
            // The status comes from the manager's stored record, not from this activity's fields.
            PlaylistStatus status = Audio626283_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag lets code tell a configuration-change stop from a real one. onPause resets it
        // afterwards.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when present, so a restore without the key yields null
        // from getParcelable.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is refreshed only while the dialog is showing. Otherwise the last
        // remembered value is saved again.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 2 is the track info view and dialog 3 the progress dialog shown while info loads.
        // Other ids go to the base class.
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo, which keeps the dialog from being
                // restored after recreation.
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
            }
            break;

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog, so the
                // next showDialog(3) builds a fresh one. This only happens when a task exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Fields are filled only while showingTrackInfo is set. A missing inflated view
                // leaves the dialog as it is.
                if (showingTrackInfo) {
                    if (trackInfoView == null) {
                        return;
                    }
                    TextView textView;
                    View heading;

                    // An empty title falls back to the no-title string, while the other fields
                    // hide their heading, divider and text when empty.
                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String titleText;
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleText = trackInfoTitle;
                        } else {
                            titleText = getString(R.string.track_has_no_title);
                        }
                        textView.setText(titleText);
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, shoutcast status and description each follow the same
                    // rule: heading, divider and text are visible only for a non-empty value.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new description is
                                // laid out. Otherwise scrollTo would be limited by the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

            case 3: {
                // The lookup depends on the item: live streams use UrlInfoTask, assets use
                // AssetInfoTask, and everything else uses FileInfoTask. Each one reports back
                // through showTrackInfo.
                final AudioItem currentTrackItem = pendingTrackInfoItem;
                if (currentTrackItem != null) {
                    if (currentTrackItem.type.isLiveStream()) {
                        // A stream whose URL equals lastBadHtml skips the network lookup and shows
                        // empty metadata right away.
                        if (isDifferentBadHtml(currentTrackItem.url)) {
                            pendingTrackInfoItem = currentTrackItem;
                            TrackInfoTask.Listener streamInfoListener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfoLoaded(StreamMetadata metadata) {
                                    showTrackInfo(currentTrackItem, metadata);
                                }
                            };
                            UrlInfoTask urlInfoTask = new UrlInfoTask(streamInfoListener);
                            trackInfoTask = urlInfoTask;
                            urlInfoTask.execute(new String[]{currentTrackItem.url});
                            return;
                        }
                        // StreamMetadata.empty() is compared by identity in showTrackInfo, which
                        // then leaves the shoutcast status blank.
                        showTrackInfo(currentTrackItem, StreamMetadata.empty());
                        return;
                    }
                    pendingTrackInfoItem = currentTrackItem;
                    TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(StreamMetadata metadata) {
                            showTrackInfo(currentTrackItem, metadata);
                        }
                    };
                    if (currentTrackItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String url = currentTrackItem.url;
                            String folder = playlist.folder;
                            // Asset paths are joined to the playlist folder when it is set. For
                            // example, folder "music" and url "a.mp3" open "music/a.mp3". This
                            // line reads playlist.folder without a null check.
                            String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + url : url;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(currentTrackItem, null);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    FileInfoTask fileInfoTask = new FileInfoTask(trackInfoListener);
                    trackInfoTask = fileInfoTask;
                    fileInfoTask.execute(new String[]{currentTrackItem.url});
                    return;
                }
                // With no pending item, the progress dialog removes itself on the next handler
                // turn.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
            break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position and player state are saved on every pause, so restoreListPosition
        // can return to them.
        saveListPosition();

        retaining = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding, to
        // avoid overlapping writes of the same file.
        if (playlistExpandable) {
            if (!Audio626283_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The cache task is cancelled before the cache service is unbound, because the task reads
        // host.audioCacheService.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindingInProgress is cleared together with serviceBound, so the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Receivers are unregistered and nulled so onStart can register fresh ones.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached view references are dropped, and the next updates look them up again.
        trackTitleView = null;
        seekBar = null;

        // This also clears refreshSpinning, so a spin is not replayed after the screen comes back
        // unless onCreate or a new expand asks for it.
        stopRefreshSpin();
    }

    @Override
    public void onDestroy() {
        // A running info task is cancelled so it cannot post into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // The reference is cleared before super.onDestroy. Bound-service cleanup already happened
        // in onStop.
        audioService = null;
        super.onDestroy();
    }

    //========================================================
    // View.OnClickListener methods
    //========================================================

    @Override
    public void onClick(View v) {
        // Music controls
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                // Each button needs a bound service, and taps before the connection arrives are
                // ignored.
                if (audioService != null) {
                    // Make sure the service has the playlist set.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play gives the service this screen's playlist and starts at its current
                    // index, or at 0 without a playlist.
                    intent.putExtra("com.dalvevo.alatfal.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvevo.alatfal.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio626283");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service holds this playlist, previous and next go to the service.
                // Otherwise only the local selection moves and the rows redraw.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // with a toast for each step.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onTrackSelected(int trackIndex) {
        // Negative indexes are ignored, and each accepted selection also logs a Play event.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio626283");
    }

    //========================================================
    // Custom methods
    //========================================================

    private void playTrack(int trackIndex) {
        AudioItem audioItem;
        // The selection is stored on the playlist before the item lookup, so it is updated even
        // when no service is bound and nothing plays.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The item comes from the adapter rather than the playlist, and the cast assumes the
        // adapter set in refreshPlaylistView.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        audioItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(
                        audioService.getPlayAction(), null,
                        this, audioService.getClass());
                playIntent.putExtra("com.dalvevo.alatfal.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);
                // Clearing the title view forces setTrackTitle to look it up again.
                trackTitleView = null;
                // An unbound service is bound with the same play intent. Otherwise the controls
                // refresh at once.
                if (!serviceBound) {
                    bindingInProgress = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a new playlist to the service while keeping the service on the track it is already
        // playing. Nothing happens without a service or a playlist.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                Playlist current = playlist;
                boolean samePlaylist = true;
                // Field-by-field equality decides whether the screen's playlist is still the
                // service's. current is only not an instance of Playlist when it is null.
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        if (!ObjectsUtil.equal(servicePlaylist.name, current.name)
                                || !ObjectsUtil.equal(servicePlaylist.id, current.id)
                                || !ObjectsUtil.equal(servicePlaylist.loadMode, current.loadMode)
                                || !ObjectsUtil.equal(servicePlaylist.folder, current.folder)
                                || !ObjectsUtil.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectsUtil.equal(servicePlaylist.timestamp, current.timestamp)
                                || !ObjectsUtil.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectsUtil.equal(servicePlaylist.version, current.version)
                                || !ObjectsUtil.equal(servicePlaylist.items, current.items)
                                || !ObjectsUtil.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            samePlaylist = false;
                        }
                    } else {
                        samePlaylist = false;
                    }
                }
                // When the lists differ and the service's playlist does not match the new one, the
                // method returns and the service keeps its own playlist.
                if (!samePlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Find the service's current item in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's current index is trusted only if it still points at its
                    // current item. Otherwise the new playlist is searched by equals and then by
                    // URL ignoring case. For example, an item at service index 2 found at index 0
                    // makes 0 current.
                    if ((index == -1) || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        index = -1;
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            if (newPlaylist.items != null) {
                                int count = newPlaylist.items.size();
                                for (int i = 0; i < count; i++) {
                                    if (item.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String url = item.url;
                                if ((newPlaylist.items != null) && (url != null)) {
                                    int count = newPlaylist.items.size();
                                    for (int i = 0; i < count; i++) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Only a valid index is applied, so a track that cannot be found leaves the
                    // new playlist's selection as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so that rows drawn from the new playlist show the
                // service's state.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // The playlist is set even when the service had none before.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void startRefreshSpin() {
        // Without the menu item the request is only remembered, and onCreateOptionsMenu replays it
        // once the item exists.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpin() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshSpinning = false;
    }

    private boolean isPlaylistActive() {
        // True only when a service is bound, a playlist exists and playlist.matches reports the
        // service's playlist.
        return ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()));
    }

    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as a phone being present. Only PHONE_TYPE_NONE rules
        // it out.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean fileExists(String filename) {
        // Cached files are resolved against the cache service's directory, so this returns false
        // whenever that service is unbound or the name is empty.
        return (audioCacheService != null) && (filename != null) && (filename.length() > 0)
                && new File(audioCacheService.getDirectory(), filename).exists();
    }

    private static boolean isPlaybackSyncEnabled() {
        return true;
    }

    private static boolean isProgressSyncEnabled() {
        return false;
    }

    private static boolean isNowPlayingSyncEnabled() {
        return true;
    }

    private static boolean isCacheSyncEnabled() {
        return false;
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        // Before Android M, apps did not need per-app approval to write system settings, so access
        // counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        // The request is remembered first, because the rationale dialog and
        // onRequestPermissionsResult both need it later.
        pendingPermissionCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Storage permission is required to set any sound type. When the user denied it before, a
        // rationale dialog asks before requesting it again, passing the same 1 to 3 code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // See if user has denied permission in the past
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission
                                        ActivityCompat.requestPermissions(Audio626283.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // User elected not to grant the permission
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted earlier
            switch (requestCode) {
                // The code selects the RingtoneManager type, and the pending request is cleared
                // once it has been handled.
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The track comes from pendingTrackIndex, because the permission result only carries the
        // request code.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Allow to be handled by super
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared for every request code, including codes passed to the
        // base class.
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // The request is stored so that onActivityResult can finish it after the user returns from
        // the system settings screen.
        pendingPermissionCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens this package's write-settings page, and the result returns
                                // with code 50.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvevo.alatfal"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // User elected not to grant the permission
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Access is checked again on return, and a pending request resumes through the
                    // storage permission step.
                    if ((pendingPermissionCode != -1) && (pendingTrackIndex != -1)) {
                        setRingtoneWithPermission(pendingPermissionCode, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument. The
        // cancel listener covers back presses and outside taps.
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    private String describeTrack(AudioItem audioItem) {
        String name = "";

        // With a title, the artist, album and year are added in parentheses when present, then any
        // public URL. Without a title, the URL alone is used. For example, "Song" with artist "A"
        // and year "1999" gives "Song (A, 1999)".
        if (audioItem != null) {
            if ((audioItem.title != null) && (audioItem.title.length() > 0)) {
                name = audioItem.title;

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist, hasAlbum, hasYear, addArtist, addAlbum, addYear;
                addArtist = hasArtist = (artist != null) && (artist.length() > 0);
                addAlbum = hasAlbum = (album != null) && (album.length() > 0);
                addYear = hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    name += " (";
                    if (addArtist) {
                        name += artist;
                        if (addAlbum) {
                            name += ", " + album;
                        }
                        if (addYear) {
                            name += ", " + year;
                        }
                    } else if (addAlbum) {
                        name += album;
                        if (addYear) {
                            name += ", " + year;
                        }
                    } else {
                        if (addYear) {
                            name += year;
                        }
                    }
                    name += ")";
                }

                if (audioItem.hasPublicUrl()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += audioItem.url;
                }
            } else {
                if ((audioItem.url != null) && (audioItem.url.length() > 0)) {
                    name = audioItem.url;
                }
            }
        }
        // Every result, even an empty name, is wrapped in the listening-to string.
        name = getString(R.string.listening_to, name);
        return name;
    }

    private static String getEventName() {
        // Gives "audio_event". Callers ignore the value.
        return "Audio".toLowerCase() + "_event";
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing this screen's playlist, and play shows otherwise.
        boolean showPauseButton = (playing && isPlaylistActive());
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * @return True if the URL is not the one last marked as returning bad HTML.
     */
    private boolean isDifferentBadHtml(String url) {
        boolean result = false;
        // A null URL gives false, which sends live streams straight to the empty-metadata path.
        if ((url != null) && !url.equals(lastBadHtml)) {
            result = true;
        }
        return result;
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int id;
        // Only the three RingtoneManager types have names, and any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    private void setRingtone(int trackIndex, int type) {
        // Needs storage mounted read-write, a playlist and a valid index. Live streams are
        // refused, and the ringtone type also needs a phone.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem;
                audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (isPhoneAvailable() || (type != RingtoneManager.TYPE_RINGTONE)) {
                        // SetRingtoneService gets the item, the playlist folder and the type, and
                        // reports back through the broadcasts registered in onStart.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvevo.alatfal.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.dalvevo.alatfal.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dalvevo.alatfal.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else if (type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void startTimeBlink() {
        // The running flag keeps the blink from being posted twice when pause broadcasts repeat.
        if (blinkTimer != null) {
            DelayedRunner timer = blinkTimer;
            if (!timer.running) {
                timer.handler.postDelayed(timer.runnable, timer.delayMillis);
                timer.running = true;
            }
        }
    }

    private void resetTimeBlink() {
        // The blink is reset only when the time view is known, and the time is left visible.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        // The UI playlist is reshuffled each time SHUFFLE is chosen.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service's own playlist object gets the mode too. It copies the UI shuffle order when
        // the sizes match or the service list is empty. For example, an order of 10 matches 10
        // items, while 8 items make the service reshuffle on its own.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse the UI playlist's shuffle order when it fits the service playlist
                boolean orderCopied = false;
                if ((playlist != null) && (playlist.shuffleOrder != null)
                        && ((servicePlaylist.items == null) || (servicePlaylist.items.size() == 0)
                        || (playlist.shuffleOrder.size() == servicePlaylist.items.size()))) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    orderCopied = true;
                }
                if (!orderCopied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // The mode is saved under PLAYLIST_MODE, which getShuffleMode reads before any playlist
        // value.
        SharedPreferences audioPrefs = getAudioPrefs();
        if (audioPrefs != null) {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        // The service, the UI playlist, the indicator and the REPEAT_MODE preference are updated
        // in that order.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences audioPrefs = getAudioPrefs();
        if (audioPrefs != null) {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager loads this activity's playlist file and replies through the PLAYLIST_LOADED
        // or PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("com.dalvevo.alatfal.Audio626283.PlaylistManager.action.LOAD", null, this,
                Audio626283_PlaylistManager.class);
        String filename = "Audio626283_playlist.json";
        intent.putExtra("com.dalvevo.alatfal.PlaylistManager.extra.FILENAME", filename);
        // The max age is passed in milliseconds, 0 when onCreate wants fresh data and 86,400,000
        // for one day.
        intent.putExtra("com.dalvevo.alatfal.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.dalvevo.alatfal.Audio626283.PlaylistManager.action.SAVE", null, this,
                Audio626283_PlaylistManager.class);
        String filename = "Audio626283_playlist.json";
        intent.putExtra("com.dalvevo.alatfal.PlaylistManager.extra.FILENAME", filename);
        // The playlist object goes to the manager through its static field before the SAVE intent
        // starts, so it must be set first.
        Audio626283_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvevo.alatfal.Audio626283.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio626283_PlaylistManager.class);

        // An empty playlist carrying the current name, modes and id is handed over as the loaded
        // playlist, and the manager fills it from the resource arrays.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio626283/playlist_0";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio626283_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.dalvevo.alatfal.PlaylistManager.extra.FILES_RES_ID", R.array.Audio626283_track_files);
        intent.putExtra("com.dalvevo.alatfal.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio626283_track_titles);
        intent.putExtra("com.dalvevo.alatfal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio626283_track_descriptions);
        intent.putExtra("com.dalvevo.alatfal.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio626283_track_types);
        String filename = "Audio626283_playlist.json";
        intent.putExtra("com.dalvevo.alatfal.PlaylistManager.extra.FILENAME", filename);
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
        // call savePlaylist.
        intent.putExtra("com.dalvevo.alatfal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until the expanded broadcast or an ERROR_EXPANDING status stops it.
        startRefreshSpin();

    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int colorAccent;
            // SEQUENTIAL shows the shuffle icon dimmed and SHUFFLE keeps the icon in the accent
            // color. Any other value is dimmed and returns early.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorAccent = dimColor;
                    break;
                case SHUFFLE:
                    colorAccent = accentColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(colorAccent, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF and ALL_TRACKS show the plain repeat icon and ONE_TRACK the single-repeat icon. Only
        // OFF is drawn in the dim color.
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int colorAccent;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorAccent = dimColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorAccent = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtil.getAttrColor(this, R.attr.colorPrimary));
                    colorAccent = accentColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(colorAccent, PorterDuff.Mode.SRC_IN);
        }
    }

    private void refreshPlaylistView() {
        // This waits for the recycler, and the adapter is created once, after which only its
        // playlist is swapped.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved scroll is restored on every refresh, including right after an expand.
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            // A requested track plays only when the service is stopped, or paused on another
            // playlist. The request is dropped even if playback did not start.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingRefresh) {
                // A pending refresh starts track 0 under the same idle condition.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Neither request is pending, so nothing else needs clearing.
                return;
            }
            pendingRefresh = false;
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved. NO_POSITION, for an empty or unlaid list, is
            // stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            // The activity-private preferences also receive the player state name and the current
            // index from the playlist.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        // Scrolls to the saved row, or to the top when none was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int selectedProgramIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(selectedProgramIndex);
            }
        }
    }

    private void showToast(String toastText) {
        if ((toastText != null) && (toastText.length() > 0)) {
            // The toast is created once with empty text, and later calls only replace its text.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        // Clearing the task and the pending item first keeps the progress dialog's cancel handler
        // from acting on a finished lookup.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            // The handler belongs to the thread that created the activity, so dialog and field
            // changes run there even when a task finishes elsewhere.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String statusText;
                    // Null and the shared empty metadata both fall back to the plain title with a
                    // blank status. Real metadata adds the song title and five status lines.
                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        String lineEnd = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineEnd + lineEnd + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A non-zero status reads as online, and zero as offline.
                        int statusMessage = (metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        statusText = getString(statusMessage) +
                                lineEnd +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                lineEnd +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                lineEnd +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                lineEnd +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        statusText = "";
                    }
                    // Track info here only fills title, status and description. Artist, album and
                    // year are cleared so their rows hide.
                    trackInfoShoutcast = statusText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The return value is discarded, and lastBadHtml is not changed by this call.
                    isDifferentBadHtml(audioItem.url);
                }
            });
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The saved preference wins. loadSavedRepeatMode defaults a missing key to OFF, so the
        // playlist, service and OFF fallbacks are used only when no preferences object is
        // returned.
        Playlist.RepeatMode repeatMode = null;

        // The saved user setting overrides everything
        repeatMode = loadSavedRepeatMode();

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

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: saved preference first, then playlist, then service, then
        // SEQUENTIAL.
        Playlist.ShuffleMode mode = null;

        // The saved user setting overrides everything
        mode = loadSavedShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences audioPrefs = getAudioPrefs();
        if (audioPrefs != null) {
            // A stored name that is not a RepeatMode constant makes valueOf throw.
            String value = audioPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }
        return repeatMode;
    }

    private SharedPreferences getAudioPrefs() {
        // One preferences file holds both modes, and setShuffleMode and setRepeatMode write the
        // same keys that the loaders read.
        return getSharedPreferences("com.dalvevo.alatfal.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences audioPrefs = getAudioPrefs();
        if (audioPrefs != null) {
            String value = audioPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
        }
        return mode;
    }

    private void updatePlaybackUi() {
        // The bar is looked up each time, because onStop clears the reference.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are live only when the service holds this playlist. Otherwise the else
            // branch resets the screen to the no-track state.
            if ((audioService != null) && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The seek bar's maximum is the duration, so progress values and broadcast
                    // positions share the duration's units.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced from the service only when it is missing or shows
                    // no-track, so an error text set by the receiver stays.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();
                    String currentText;
                    // A position of -1 from the service is shown as 0:00 with the bar at 0.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        currentText = TimeFormat.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        currentText = "0:00";
                    }
                    setCurrentTimeText(currentText);
                    pos = audioService.getDuration();
                    currentText = (pos != -1) ? TimeFormat.format(pos) : "0:00";
                    setTotalTimeText(currentText);

                    // The progress updater starts only while playing, and it reschedules itself
                    // from then on.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each refresh. Only changes made by the user seek the
                // service, and only when this playlist is active.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistActive()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // An inactive screen gets a disabled bar, 0:00 times, the no-track title and
                // visible time text, and every row redraws.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void applyThemeColors(int themeId) {
        // -1 takes the accent from the toolbar theme's text color. If the theme attribute is
        // missing, the previous accent is kept.
        if (themeId == -1) {
            // Use the text color of the toolbar theme
            int styleResId = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
            if (styleResId != 0) {
                themeId = ThemeUtil.getTextColor(ThemeUtil.obtainStyle(this, styleResId));
                accentColor = themeId;
            }
        } else {
            accentColor = themeId;
        }
        // The dim color starts equal to the accent and is replaced by the theme's dimmed version
        // when the toolbar theme exists.
        dimColor = accentColor;
        int styleResId = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
        if (styleResId != 0) {
            dimColor = ThemeUtil.getDimmedColor(ThemeUtil.obtainStyle(this, styleResId), accentColor);
        }
        // Play, pause, prev, next, title and times use the accent color, and the shuffle and
        // repeat indicators start dimmed.
        ImageView playControl = findViewById(R.id.play);
        if (playControl != null) {
            playControl.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseControl = findViewById(R.id.pause);
        if (pauseControl != null) {
            pauseControl.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleText = findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(accentColor);
        }
        TextView currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(accentColor);
        }
        ImageView prevControl = findViewById(R.id.prev);
        if (prevControl != null) {
            prevControl.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextControl = findViewById(R.id.next);
        if (nextControl != null) {
            nextControl.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleControl = findViewById(R.id.indicator_shuffle);
        if (shuffleControl != null) {
            shuffleControl.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatControl = findViewById(R.id.indicator_repeat);
        if (repeatControl != null) {
            repeatControl.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(accentColor);
        }
    }

    //========================================================
    // Handler
    //========================================================

    private DelayedRunner blinkTimer = new DelayedRunner(new Runnable() {
        // Each run flips the elapsed time between visible and invisible, and the next run shows
        // the opposite phase.
        @Override
        public void run() {
            // Without the time view nothing flips, and blinkOn keeps its phase.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the bar and elapsed time and reposts itself every 1000 ms while the service is
     * playing. It stops once playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 is passed to the bar unchanged, but the text shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    // Rescheduling goes through the seek bar, so the loop stops once onStop clears
                    // the bar.
                    if (audioService.isPlaying()) {
                        // Schedule the next position update
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isProgressSyncEnabled();
            }
        }
    };


    //========================================================
    // Service connections
    //========================================================

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes a reference to the service, which is read once here and cached in
            // the field.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheBound = true;

            AudioCacheService cacheService = audioCacheService;
            // The service is switched to the shared "audio_cache.dat" file. A cache already open
            // under another name is registered and saved first.
            if ("audio_cache.dat".length() > 0) {
                if (cacheService.cache != null) {
                    if (!"audio_cache.dat".equals(cacheService.currentFilename)) {
                        // A cache with no filename is replaced by selecting the shared file, with
                        // the second argument true.
                        if ((cacheService.currentFilename == null) || (cacheService.currentFilename.length() <= 0)) {
                            cacheService.selectCache("audio_cache.dat", true);
                        } else {
                            // The open cache is kept under its own name and written to disk before
                            // the switch, so its records are not lost.
                            AudioCacheService.registerCache(cacheService.currentFilename, cacheService.cache);
                            cacheService.saveCache(cacheService.currentFilename);
                            cacheService.selectCache("audio_cache.dat", false);
                        }
                    }
                } else {
                    cacheService.selectCache("audio_cache.dat", false);
                }
            }

            // Merge this activity's cache file into the current cache
            if ("Audio626283_cache.dat".length() > 0 && !AudioCacheService.isMarkedNotFound(cacheService, "Audio626283_cache.dat") && !"Audio626283_cache.dat".equals(cacheService.currentFilename)) {
                // This activity's own cache file is merged into the current cache and then
                // deleted. That is skipped when the file is marked not found or is already the
                // current cache.
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.dalvevo.alatfal.extra.FILENAME", "Audio626283_cache.dat");
                intent.putExtra("com.dalvevo.alatfal.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            isCacheSyncEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flags are reset. The audioCacheService field keeps its last value.
            cacheBound = false;
            trackCache = null;
            isCacheSyncEnabled();
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service reference is taken from the binder before any UI refresh uses it.
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            serviceBound = true;
            // The controls are refreshed as soon as the service is available.
            updatePlaybackUi();
            isProgressSyncEnabled();

            // A paused service resumes the blinking of the elapsed time.
            if ((audioService != null) && isPlaylistActive() && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                startTimeBlink();
            }

            // If the service already holds a matching non-empty playlist, the screen adopts that
            // same object so both share selection and state. A service with no or empty playlist
            // receives this screen's playlist instead.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(isCacheSyncEnabled());
                        isCacheSyncEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(isCacheSyncEnabled());
                }
                isCacheSyncEnabled();

                // Auto-play and pending refresh are honoured here because the service was
                // unavailable during onCreate. Both requests are cleared so they do not repeat.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // Update indicators
            updateShuffleIndicator(getShuffleMode());
            // The indicators follow getShuffleMode and getRepeatMode, which now can also fall back
            // to the service.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset. audioService keeps its reference until onDestroy, and
            // bindingInProgress stays as it was.
            serviceBound = false;
        }

    };

}
