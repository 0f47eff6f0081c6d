package com.dalvevo.alatfal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache's jobs, from the screen's context-menu picks and the cache service's own intents. The radio M3U
 * lists tracks of a local server, expanded to tracks 2 to 5 (song, page, missing, slow). The expansion makes them
 * LIVE_STREAM items, which the download picks (groups 11, 12) refuse, so downloads go through the DOWNLOAD intent.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * X prefixes every extra name. CACHE is the cache file the service is expected to save to and
     * merge screen files into.
     */
    private static final String X = "com.dalvevo.alatfal.extra.", CACHE = "audio_cache.dat";
    /**
     * SONG and SLOW are adapter positions. After expansion, position 2 is song.mp3, 3 page.html, 4
     * missing.mp3 and 5 slow.mp3.
     */
    private static final int SIZE = 200000, SONG = 2, SLOW = 5;

    /**
     * Filled in arrival order by launch's receiver. Tests that need a fresh view clear it first.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer radio, files;
    private Audio626283 activity;
    private AudioCacheService cache;
    /**
     * A snapshot of the download notification taken at the most recent PROGRESS broadcast, since
     * the notification is gone once the download ends.
     */
    private Notification progress;

    @Before
    public void setUp() throws Exception {
        // Both cache files are registered before any launch; other.dat is the file
        // aDownloadForAnotherCacheIsRecordedByTheUpdater switches to.
        AudioCacheService.registerCache(CACHE, null);
        AudioCacheService.registerCache("other.dat", null);
        // Port 0 lets the system pick a free port, which base then reads back.
        files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A path ending in .html is answered as text/html, so the download of track 3 is
            // refused as an unacceptable type.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // /missing answers 404 but still sends a body, so the error comes from the status code
            // alone.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                // 200000 bytes in 8000-byte chunks is 25 writes. For /slow, a 40 ms pause after
                // each write stretches the download to about a second, so a cancel can arrive
                // mid-download.
                for (int i = 0; i < SIZE; i += 8000) {
                    out.write(new byte[8000]);
                    if (path.startsWith("/slow")) Thread.sleep(40);
                }
            } catch (IOException | InterruptedException e) {
                // The download was cancelled
            }
        });
        files.start();
        String base = "http://127.0.0.1:" + files.getAddress().getPort() + "/";
        // Retries every 100 ms for about a minute while another process holds port 8000, then
        // rethrows the BindException.
        for (int i = 0; radio == null; i++) {
            try {
                radio = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
            } catch (BindException e) {
                // Another test process serves the radio playlist: wait for it to end
                if (i > 600) throw e;
                Thread.sleep(100);
            }
        }
        radio.createContext("/radio.m3u", exchange -> {
            // The lines are listed in the order song, page, missing, slow, which fixes the adapter
            // positions 2 to 5 the tests rely on.
            byte[] m3u = (base + "song.mp3\n" + base + "page.html\n" + base + "missing.mp3\n" + base + "slow.mp3\n").getBytes();
            exchange.sendResponseHeaders(200, m3u.length);
            exchange.getResponseBody().write(m3u);
            exchange.close();
        });
        radio.start();
    }

    @After
    public void tearDown() {
        // radio stays null when setUp gave up waiting for the port.
        if (radio != null) radio.stop(0);
        files.stop(0);
    }

    @Test
    public void downloadFetchesTheTrackWithProgressThenFindsItInTheCache() {
        launch();
        String url = url(SONG);
        download(url, null);
        // A fresh download reports exactly these three statuses in this order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        assertEquals(url, last("Cache.broadcast.DOWNLOADED").getStringExtra(X + "FROM_URI"));
        assertEquals(SIZE, new File(cache.getItemPath(url)).length());
        // The progress maximum equals the server's Content-Length.
        assertEquals(SIZE, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertNull(notification());
        broadcasts.clear();
        // The second request for a downloaded URL answers ALREADY_IN_CACHE and queues nothing.
        download(url, null);
        assertEquals(url, last("ALREADY_IN_CACHE").getStringExtra(X + "FROM_URI"));
        assertFalse(statuses().contains("QUEUED"));
        assertNull(notification()); // no "Downloading" left behind
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedCopy() {
        launch();
        // The pending intent plays position SONG of the loaded playlist once the download
        // finishes.
        Intent play = new Intent("com.dalvevo.alatfal.audio.action.PLAY", null, app, AudioService.class)
                .putExtra(X + "TRACK_INDEX", SONG).putExtra(X + "PLAYLIST_ID", Audio626283_PlaylistManager.getLoadedPlaylist().id);
        download(url(SONG), PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE));
        AudioService player = Start.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals(url(SONG), player.getCurrentItem().url);
        // Not streaming shows that the downloaded copy is playing, not the URL.
        assertFalse(player.isStreaming());
    }

    @Test
    public void cancelStopsTheDownloadAndRemovesThePartialFile() throws IOException {
        launch();
        String url = url(SLOW);
        cache.download(url); // what group 12 calls
        // The host hands the cancel to the downloader right after the download: the download may not have begun
        // writing yet, so a partial file is made here, as one cut short leaves it
        File partial = new File(cache.getItemTempPath(url));
        // The file must exist before the cancel, so the assertion below shows that the cancel
        // removed it.
        partial.createNewFile();
        pick(13, SLOW);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(url).state);
        assertFalse(partial.exists());
        assertFalse(new File(cache.getItemPath(url)).exists());
    }

    @Test
    public void deleteRemovesTheDownloadAndReportsAFailedDelete() {
        launch();
        String url = url(SONG);
        download(url, null);
        File file = new File(cache.getItemPath(url));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // Going offline shows that a delete runs without a connection. The network is restored
        // before the next download, which needs one.
        shadowOf(connectivity).setActiveNetworkInfo(null); // deleting needs no connection
        pick(19, SONG);
        assertFalse(file.exists());
        assertEquals(url, last("DELETED").getStringExtra(X + "FROM_URI"));
        shadowOf(connectivity).setActiveNetworkInfo(online);
        download(url, null);
        // A file that can't be deleted: a folder that is not empty
        file.delete();
        // File.delete fails on a folder that is not empty, which forces the delete error path.
        new File(file, "inside").mkdirs();
        // Sent as an intent, so the error comes from the service's DELETE handling itself.
        app.startService(cacheIntent("DELETE").putExtra(X + "FROM_URI", url));
        Start.settle();
        assertEquals("Unable to delete file " + file, last("Cache.broadcast.ERROR").getStringExtra(X + "ERROR_MESSAGE"));
    }

    @Test
    public void rewindSetsTheStoredPositionToZero() {
        launch();
        pick(14, 0);
        // Advancing the main looper by 60 s moves playback forward, so the rewind below has a
        // nonzero position to reset.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        for (int track = 0; track < 2; track++) {
            cache.setItemStatus(url(track), CacheItem.CacheState.READY);
            cache.getCacheItem(url(track)).position = 60000;
        }
        // Rewinding the playing track puts the player back to 0. The pick on track 1 is then
        // checked against the stored positions of both tracks.
        pick(18, 0);
        assertEquals(0, Start.service(AudioService.class).getCurrentPosition());
        pick(18, 1);
        assertEquals(0, cache.getCacheItem(url(0)).position);
        assertEquals(0, cache.getCacheItem(url(1)).position);
    }

    @Test
    public void playPauseAndStopTheCurrentTrack() {
        launch();
        AudioService player = Start.service(AudioService.class);
        // As the assertions show, group 14 plays a track, 16 pauses, 15 resumes and 17 stops.
        pick(14, 1);
        assertEquals(AudioService.PlayerState.Playing, player.getPlayerState());
        assertEquals(url(1), player.getCurrentItem().url);
        pick(16, 1);
        assertEquals(AudioService.PlayerState.Paused, player.getPlayerState());
        pick(15, 1);
        assertEquals(AudioService.PlayerState.Playing, player.getPlayerState());
        pick(17, 1);
        assertEquals(AudioService.PlayerState.Stopped, player.getPlayerState());
    }

    @Test
    public void theCacheIsSavedAndLoadedBack() {
        launch();
        String url = url(SONG);
        cache.setPosition(url, 1234);
        cacheAction("SAVE_CACHE", CACHE);
        assertEquals(CACHE, last("SAVED").getStringExtra(X + "FILENAME"));
        // The in-memory position is changed after the save, so reading 1234 after the load shows
        // that the load replaced it from the file.
        cache.setPosition(url, 99);
        cacheAction("LOAD_CACHE", CACHE);
        assertEquals(CACHE, last("LOADED").getStringExtra(X + "FILENAME"));
        assertEquals(1234, cache.getCacheItem(url).position);
        // A cache file that was never saved produces FILE_NOT_FOUND carrying that file name.
        cacheAction("LOAD_CACHE", "absent.dat");
        assertEquals("absent.dat", last("FILE_NOT_FOUND").getStringExtra(X + "FILENAME"));
    }

    @Test
    public void bindingMergesTheScreensCacheFileAndDeletesIt() throws IOException {
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setPosition("http://example.com/old.mp3", 5);
        // This screen-specific cache file is written before launch. Binding is expected to merge
        // its entry into CACHE and delete both the file and its registration.
        old.save(app, "Audio626283_cache.dat");
        launch();
        assertEquals(5, AudioCacheService.getCache(CACHE).getItem("http://example.com/old.mp3").position);
        assertFalse(app.getFileStreamPath("Audio626283_cache.dat").exists());
        assertNull(AudioCacheService.getCache("Audio626283_cache.dat"));
    }

    @Test
    public void aDownloadForAnotherCacheIsRecordedByTheUpdater() throws IOException {
        launch();
        String url = url(SONG);
        cache.download(url);
        // Switching caches before settle means the download finishes while other.dat is selected.
        // The result must still reach CACHE on disk, not the current map.
        cache.selectCache("other.dat", false); // as a screen with another cache file binds
        Start.settle();
        assertTrue(AudioCacheMap.load(app, CACHE).isDownloaded(url));
        assertFalse(cache.hasItem(url));
        assertEquals(url, last("Cache.broadcast.DOWNLOADED").getStringExtra(X + "FROM_URI"));
    }

    @Test
    public void pastItsLimitTheMapDropsTheOldestEntryAndItsFile() throws IOException {
        launch();
        // A map limited to one entry that shares the service's delete listener, so pushing out an
        // entry also removes its file and broadcasts DELETED.
        AudioCacheMap map = new AudioCacheMap(1, cache.cache.deleteListener);
        File oldest = new File(map.getPath("http://h/a.mp3"));
        oldest.getParentFile().mkdirs();
        // The file has to exist for its removal to be observable.
        oldest.createNewFile();
        map.setStatus("http://h/a.mp3", CacheItem.CacheState.DOWNLOADED);
        map.setStatus("http://h/b.mp3", CacheItem.CacheState.DOWNLOADED);
        // Settling delivers the DELETED broadcast to the receiver.
        Start.settle();
        assertFalse(map.has("http://h/a.mp3"));
        assertFalse(oldest.exists());
        assertEquals("http://h/a.mp3", last("DELETED").getStringExtra(X + "FROM_URI"));
    }

    @Test
    public void anUnacceptableTypeOrAnHttpErrorEndsInError() {
        launch();
        List<String> messages = new ArrayList<>();
        // Track 3 is page.html (text/html) and track 4 is missing.mp3 (404). Each has to end in
        // ERROR with its URL in the FILE extra.
        for (int track : new int[] {3, 4}) {
            download(url(track), null);
            assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(url(track)).state);
            assertEquals(url(track), last("Cache.broadcast.ERROR").getStringExtra(X + "FILE"));
            messages.add(last("Cache.broadcast.ERROR").getStringExtra(X + "ERROR_MESSAGE"));
        }
        assertEquals(Arrays.asList("Unacceptable type text/html", "HTTP 404 Not Found"), messages);
    }

    @Test
    public void withoutConnectionNothingIsQueued() {
        launch();
        // With no active network the download request is dropped: no item is created and no
        // notification is shown.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        download(url(SONG), null);
        assertFalse(cache.hasItem(url(SONG)));
        assertNull(notification());
    }

    // Starts the screen, which binds the cache service, and follows the broadcasts of the cache and its helpers
    private void launch() {
        activity = Start.launch().get();
        cache = Start.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.ERROR",
                "AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.ALREADY_IN_CACHE",
                "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR",
                "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED"}) {
            // All actions share the app's package prefix.
            filter.addAction("com.dalvevo.alatfal." + action);
        }
        // A filter's extra categories don't stop broadcasts without them from matching, while
        // broadcasts that carry DEFAULT need it listed here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                // Captured inside the receiver because the notification is cancelled once the
                // download completes.
                if (intent.getAction().endsWith("PROGRESS")) progress = notification();
            }
        }, filter);
    }

    private String url(int track) {
        // Reads the track URL from the screen's adapter at that position.
        return ((AudioItem) activity.recyclerView.getAdapter().getItem(track)).url;
    }

    private Intent cacheIntent(String action) {
        return new Intent("com.dalvevo.alatfal.AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    private void download(String url, PendingIntent play) {
        // AUTOPLAY is true only when a pending intent is passed.
        app.startService(cacheIntent("DOWNLOAD").putExtra(X + "FROM_URI", url)
                .putExtra(X + "AUTOPLAY", play != null).putExtra(X + "AUTOPLAY_INTENT", play));
        Start.settle();
    }

    private void cacheAction(String action, String filename) {
        app.startService(cacheIntent(action).putExtra(X + "FILENAME", filename));
        Start.settle();
    }

    private void pick(int group, int track) {
        // The menu item's id carries the track index and its group id selects the action, as
        // onContextItemSelected receives them.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        Start.settle();
    }

    private Notification notification() {
        // Returns null when no download notification is showing.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
    }

    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Keeps STATUS_CHANGE values in arrival order for sequence checks.
            if (intent.getAction().endsWith("STATUS_CHANGE")) statuses.add(intent.getStringExtra(X + "STATUS"));
        }
        return statuses;
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            // Matches by action suffix and keeps the latest. For example, "Cache.broadcast.ERROR"
            // matches AudioCache.broadcast.ERROR but not FileDownloader.broadcast.ERROR. Returns
            // null when nothing matched.
            if (intent.getAction().endsWith(action)) found = intent;
        }
        return found;
    }
}
