package com.dalvevo.alatfal;

import static com.dalvevo.alatfal.Audio626283_PlaylistManager.readStatus;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist manager's load, expand, save and refresh, as the screen runs them, with the radio M3U served on localhost:8000. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String FILE = "Audio626283_playlist.json";
    private static final String PREFIX = "com.dalvevo.alatfal.Audio626283.PlaylistManager.";
    private static final List<String> ONE_TWO = Arrays.asList("silence_1.mp3", "silence_2.mp3", "http://127.0.0.1:8000/one", "http://localhost:8000/two.mp3");
    private static final List<String> THREE = Arrays.asList("silence_1.mp3", "silence_2.mp3", "http://localhost:8000/three");

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Volatile because the server's handler thread reads these fields while the test thread writes
     * them.
     */
    private volatile String m3u = "#EXTM3U\n#EXTINF:-1,One\nhttp://127.0.0.1:8000/one\n\ntwo.mp3\n";
    private volatile int code = 200;
    /**
     * Runs inside the handler before the response is written, so a test can act while the manager
     * waits on the fetch.
     */
    private volatile Runnable onFetch = () -> { };
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        Audio626283_PlaylistManager.setLoadedPlaylist(null);
        // The port is fixed at 8000 because the default radio entry points at localhost:8000;
        // tearDown must stop the server, or the next test cannot bind the port. A backlog of 0
        // leaves the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/radio.m3u", exchange -> {
            onFetch.run();
            byte[] body = m3u.getBytes(UTF_8);
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // Every manager broadcast action is registered, so the list records successes and errors
        // in the order they arrive.
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        // An intent matches only if each of its categories is in the filter, so adding the default
        // category lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Drops the prefix plus the ten characters of "broadcast.", so an action ending in
                // broadcast.PLAYLIST_SAVED with no status extra is stored as "PLAYLIST_SAVED
                // null".
                broadcasts.add(intent.getAction().substring(PREFIX.length() + 10) + " " + intent.getStringExtra(Audio626283_PlaylistManager.EXTRA_STATUS));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void firstStartExpandsTheRadioEntryAndSavesTheList() {
        Audio626283 activity = Start.launch().get();

        // With no saved file, the load reports NOT_FOUND; the default list is then expanded and
        // saved.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), broadcasts);
        assertEquals(ONE_TWO, urls(activity));
        AudioItem stream = (AudioItem) activity.recyclerView.getAdapter().getItem(2);
        assertEquals("Local Radio " + AudioItem.AudioType.LIVE_STREAM, stream.title + " " + stream.type);
        assertTrue(app.getFileStreamPath(FILE).exists());
        assertEquals(PlaylistStatus.SAVED, readStatus(activity));
        // No action view on the refresh item means no spinner is left turning after start.
        assertNull(refreshItem(activity).getActionView());
    }

    @Test
    public void nextStartLoadsTheSavedListUnlessItIsStale() throws Exception {
        close(Start.launch());
        // Changed only after the first launch has saved ONE_TWO.
        m3u = "three";

        ActivityController<Audio626283> controller = Start.launch();
        // The freshly saved file wins over the changed server list.
        assertEquals(ONE_TWO, urls(controller.get()));
        close(controller);

        // Backdating "saved" by 2 * 86400000 ms, 48 hours, makes the next start treat the file as
        // stale and expand again, which now yields THREE.
        editSaved(json -> json.put("saved", System.currentTimeMillis() - 2 * 86400000L));
        Audio626283 activity = Start.launch().get();
        assertEquals(THREE, urls(activity));
    }

    @Test
    public void refreshExpandsAgainWhileTheSpinnerTurns() {
        Audio626283 activity = Start.launch().get();
        m3u = "three";

        // clickMenuItem without settling leaves the expansion running, so the spinner can be seen
        // in place of the refresh icon.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refreshItem(activity).getActionView() instanceof ProgressBar);
        Start.settle();

        assertNull(refreshItem(activity).getActionView());
        assertEquals(THREE, urls(activity));
        assertEquals(PlaylistStatus.SAVED, readStatus(activity));
    }

    @Test
    public void leavingSavesTheListAndComingBackLoadsIt() throws Exception {
        ActivityController<Audio626283> controller = Start.launch();
        // Deleted so that only the save on leaving can make the file exist again.
        app.getFileStreamPath(FILE).delete();

        controller.pause().stop();
        Start.settle();
        assertEquals(PlaylistStatus.SAVED, readStatus(app));
        // Renames the first item in the file alone, so seeing "Renamed" later proves that the
        // returning screen loads from the file.
        editSaved(json -> json.getJSONArray("items").getJSONObject(0).put("title", "Renamed"));

        controller.restart().resume();
        Start.settle();
        assertEquals("Renamed", ((AudioItem) controller.get().recyclerView.getAdapter().getItem(0)).title);
    }

    @Test
    public void cancelStopsARunningLoadOrExpansion() throws Exception {
        Audio626283 activity = Start.launch().get();
        Audio626283_PlaylistManager manager = Start.service(Audio626283_PlaylistManager.class);
        Intent cancel = new Intent(Audio626283_PlaylistManager.ACTION_CANCEL, null, app, Audio626283_PlaylistManager.class);

        // The expansion's fetch is answered only after the cancel
        m3u = "three";
        // The cancel is sent from the server thread during the fetch, before any response, so the
        // expansion is cancelled mid-request and the screen keeps ONE_TWO.
        onFetch = () -> manager.onStartCommand(cancel, 0, 1000);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        Start.settle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(activity));
        assertEquals(ONE_TWO, urls(activity));

        // The cancelled service stopped itself, so a new one loads: it reads a pipe whose writer cancels before it
        // closes (empty content would be an ERROR_LOADING)
        File pipe = app.getFileStreamPath(FILE);
        pipe.delete();
        // Replaces the saved file with a named pipe; this needs the mkfifo command, and exit code
        // 0 confirms the pipe was made.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        Audio626283_PlaylistManager loading = Robolectric.buildService(Audio626283_PlaylistManager.class).create().get();
        new Thread(() -> {
            // Opening a FIFO for writing blocks until a reader opens it, so the cancel is issued
            // only once the load has started reading, and the pipe closes after it.
            try (FileOutputStream writer = new FileOutputStream(pipe)) {
                loading.onStartCommand(cancel, 0, 1001);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }).start();
        // Cleared so that only the broadcasts of this load are checked.
        broadcasts.clear();
        loading.onStartCommand(Audio626283_PlaylistManager.createLoadIntent(app, FILE), 0, 1002);
        Start.settle();
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), broadcasts);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus(app));
    }

    @Test
    public void loadErrorsEndInErrorLoading() throws Exception {
        // A file that is not JSON makes the load at start fail with ERROR_LOADING; the screen
        // still ends up showing the default expanded list.
        Files.write(app.getFileStreamPath(FILE).toPath(), "not a playlist".getBytes(UTF_8));
        Audio626283 activity = Start.launch().get();
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", broadcasts.get(0));
        assertEquals(ONE_TWO, urls(activity));

        broadcasts.clear();
        // A load intent built directly, not with createLoadIntent, also ends in ERROR_LOADING,
        // this time reported as an ERROR broadcast.
        activity.startService(new Intent(Audio626283_PlaylistManager.ACTION_LOAD, null, activity, Audio626283_PlaylistManager.class));
        Start.settle();
        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), broadcasts);
        assertEquals(PlaylistStatus.ERROR_LOADING, readStatus(activity));
    }

    @Test
    public void expandErrorsStopTheSpinnerAndAnUnfetchedEntryStays() {
        Audio626283 activity = Start.launch().get();

        // The playlist in memory is gone when the expansion starts
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Clears the in-memory playlist after the refresh is requested but before it runs, so the
        // expansion finds none, ends in ERROR_EXPANDING and removes the spinner.
        Audio626283_PlaylistManager.setLoadedPlaylist(null);
        Start.settle();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, readStatus(activity));
        assertNull(refreshItem(activity).getActionView());

        // With a 404 answer, the radio entry is not expanded and stays a PLAYLIST item at its .m3u
        // URL.
        code = 404;
        shadowOf(activity).clickMenuItem(R.id.refresh);
        Start.settle();
        assertEquals(Arrays.asList("silence_1.mp3", "silence_2.mp3", "http://localhost:8000/radio.m3u"), urls(activity));
        assertEquals(AudioItem.AudioType.PLAYLIST, ((AudioItem) activity.recyclerView.getAdapter().getItem(2)).type);
    }

    @Test
    public void audioServiceTakesUpTheNewPlaylist() {
        ActivityController<Audio626283> controller = Start.launch();
        Audio626283 activity = controller.get();
        AudioService service = Start.service(AudioService.class);
        activity.recyclerView.getAdapter().getView(0, null, activity.recyclerView).performClick();
        Start.settle();

        // A refresh that ends after the screen was left reaches the playing service alone
        m3u = "three";
        // The refresh is left pending while the screen stops, so only the service can take up the
        // expanded list, and it keeps playing its current item.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        controller.pause().stop();
        Start.settle();
        assertEquals(THREE, urls(service.getPlaylist()));
        assertEquals("silence_1.mp3", service.getCurrentItem().url);
        assertTrue(service.isPlaying());

        // A service that waits for the playlist a PLAY named plays it once loaded
        AudioService waiting = Robolectric.buildService(AudioService.class).create().get();
        // A load of the saved file, wrapped as an immutable PendingIntent that the service can
        // send but not alter.
        PendingIntent load = PendingIntent.getService(app, 1, Audio626283_PlaylistManager.createLoadIntent(app, FILE), PendingIntent.FLAG_IMMUTABLE);
        waiting.onStartCommand(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 2).putExtra(AudioService.EXTRA_PLAYLIST_ID, Audio626283.class.getName())
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, load), 0, 1);
        Start.settle();
        assertEquals("http://localhost:8000/three", waiting.getCurrentItem().url);
        assertTrue(waiting.isPlaying());
        // After a successful load the status is FRESH, whereas the saves above leave SAVED.
        assertEquals(PlaylistStatus.FRESH, readStatus(app));
    }

    private interface JsonEdit {
        void apply(JSONObject json) throws Exception;
    }

    /**
     * Reads the saved JSON, applies the edit and writes the result back in place as UTF-8.
     */
    private void editSaved(JsonEdit edit) throws Exception {
        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), UTF_8));
        edit.apply(json);
        Files.write(file.toPath(), json.toString().getBytes(UTF_8));
    }

    /**
     * Takes a screen through pause, stop and destroy, then settles before the next launch.
     */
    private static void close(ActivityController<Audio626283> controller) {
        controller.pause().stop().destroy();
        Start.settle();
    }

    private static MenuItem refreshItem(Audio626283 activity) {
        return shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
    }

    /**
     * URLs of the rows the screen's adapter shows, in order.
     */
    private static List<String> urls(Audio626283 activity) {
        ListAdapter adapter = activity.recyclerView.getAdapter();
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            urls.add(((AudioItem) adapter.getItem(i)).url);
        }
        return urls;
    }

    private static List<String> urls(Playlist playlist) {
        List<String> urls = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            urls.add(item.url);
        }
        return urls;
    }
}
