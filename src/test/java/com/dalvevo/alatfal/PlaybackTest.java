/*
 * Drives the Audio626283 screen and the AudioService it plays through under Robolectric, checking
 * playback, the transport controls, the seek bar, repeat and shuffle modes, sharing and playback
 * errors. launch() starts the screen, fetches the service and installs a ShadowMediaPlayer
 * provider that records each data source into played and reports every clip as Start.CLIP_MS long.
 * Each small helper performs one user action and then calls Start.settle(), so the test can assert
 * on the service state or on the views.
 */
package com.dalvevo.alatfal;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Data sources in the order players were given them, filled by the provider that launch()
     * installs; tests compare its size to count how many tracks were prepared.
     */
    private final List<DataSource> played = new ArrayList<>();
    private ActivityController<Audio626283> controller;
    private Audio626283 activity;
    private AudioService service;

    @Before
    public void setUp() {
        // The loaded playlist is held behind a static setter, so it is cleared before every test;
        // otherwise a list kept in memory by an earlier test could be shown instead of the one
        // loaded at start.
        Audio626283_PlaylistManager.setLoadedPlaylist(null);
    }

    private void launch() {
        controller = Start.launch();
        activity = controller.get();
        service = Start.service(AudioService.class);
        // Replaced on every launch; MediaInfo gets the clip length as its duration and 0 as its
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(Start.CLIP_MS, 0);
        });
    }

    private void tapRow(int index) {
        // The row view is built by calling getView with no view to recycle, then clicked, which
        // runs the row's own click handling.
        activity.recyclerView.getAdapter().getView(index, null, activity.recyclerView).performClick();
        Start.settle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Start.settle();
    }

    private void pick(int id) {
        // Menu actions go straight to onOptionsItemSelected with a RoboMenuItem that carries only
        // the id, not through a shown menu.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        Start.settle();
    }

    private void play(long ms) {
        // Advances the main looper's clock by ms, which also moves the shadow player's playback
        // position on.
        ShadowLooper.idleMainLooper(ms, MILLISECONDS);
        Start.settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private ImageView indicator(int id) {
        return activity.findViewById(id);
    }

    private ColorFilter accent() {
        // The play button's color filter is the reference accent tint: an indicator whose filter
        // equals it is shown as on.
        return indicator(R.id.play).getColorFilter();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void tapOnAssetRowPlaysItThroughItsFileDescriptor() {
        launch();
        tapRow(0);
        assertTrue(service.isPlaying());
        assertEquals("silence_1.mp3", service.getCurrentItem().url);
        assertFalse(service.isStreaming());
        // The player must not have been handed the bare asset name as a path, so asset rows reach
        // it through some other data source.
        assertNotEquals(DataSource.toDataSource("silence_1.mp3"), played.get(0));
        assertEquals("Silence One", text(R.id.track_title));
        // The total time comes from the duration the provider reports, Start.CLIP_MS, shown as
        // minutes and seconds.
        assertEquals("2:30", text(R.id.time_total));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(Start.CLIP_MS, seekBar.getMax());
        play(5500);
        // After 5500 ms of idling, progress is expected near 5000, within 100 ms either way, not
        // at 5500.
        assertEquals(5000, seekBar.getProgress(), 100);
        // The label must equal the bar's progress formatted by TimeFormat, so both are updated
        // from the same position.
        assertEquals(TimeFormat.format(seekBar.getProgress()), text(R.id.time_current));
    }

    @Test
    public void tapOnLiveStreamRowStreamsItsUrl() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = Audio626283.class.getName();
        // The shadow player only receives this as a data source; the test checks the source, and
        // nothing connects to the address.
        String url = "http://127.0.0.1:1/live";
        builder.items = Collections.singletonList(new AudioItem(url, "Radio", "", AudioItem.AudioType.LIVE_STREAM));
        // Saved under the file name the screen loads at start, so launch() shows this single
        // live-stream row instead of the default list.
        new Playlist.PlaylistLoader(builder.build()).save(app, "Audio626283_playlist.json");
        launch();
        tapRow(0);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals(Collections.singletonList(DataSource.toDataSource(url)), played);
        assertEquals("Radio", text(R.id.track_title));
    }

    @Test
    public void pauseBlinksTimePlayResumesStopResets() {
        launch();
        tapRow(0);
        play(3000);
        click(R.id.pause);
        // Taken right after the pause, so that resuming can be checked to continue from here
        // rather than from the start.
        int position = service.getCurrentPosition();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // While paused, the current time label alternates: hidden after the first 500 ms, shown
        // again after the next 500 ms.
        play(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        play(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        click(R.id.play);
        assertTrue(service.isPlaying());
        // Still one data source: resuming reuses the prepared player instead of preparing the
        // track again.
        assertEquals(1, played.size());
        assertEquals(position, service.getCurrentPosition(), 100);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        pick(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void nextAndPreviousPlayTheNeighbourTrack() {
        launch();
        tapRow(0);
        click(R.id.next);
        assertTrue(service.isPlaying());
        assertEquals("Silence Two", service.getCurrentItem().title);
        assertEquals("Silence Two", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Silence One", text(R.id.track_title));
        // Three sources were prepared, one each for the row tap, next and previous.
        assertEquals(3, played.size());
    }

    @Test
    public void nextWithServiceOnAnotherPlaylistMovesTheMarkedRow() {
        launch();
        Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder(activity);
        other.id = "other";
        // The service is switched to a playlist that has only a different id set, so the screen's
        // list is no longer the one the service holds.
        service.setPlaylist(other.build());
        click(R.id.next);
        click(R.id.next);
        // Two presses of next are expected to leave row 1 marked and row 0 unmarked in the
        // screen's own list.
        assertFalse(activity.recyclerView.getAdapter().getView(0, null, activity.recyclerView).isActivated());
        assertTrue(activity.recyclerView.getAdapter().getView(1, null, activity.recyclerView).isActivated());
    }

    @Test
    public void seekBarDragMovesPlayback() {
        launch();
        tapRow(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; the service must then
        // report 60000 ms, shown as "1:00".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        Start.settle();
        assertEquals(60000, service.getCurrentPosition());
        assertEquals("1:00", text(R.id.time_current));
    }

    @Test
    public void endedTrackIsFollowedByTheNextOne() {
        launch();
        tapRow(0);
        // Idling for the full clip length lets the first track complete, and the service moves on
        // to the second.
        play(Start.CLIP_MS);
        assertTrue(service.isPlaying());
        assertEquals("Silence Two", text(R.id.track_title));
    }

    @Test
    public void playlistRefreshedWhileTheScreenIsStoppedKeepsTheRepeatMode() {
        launch();
        pick(R.id.repeat_mode_all);
        int last = activity.recyclerView.getAdapter().getCount() - 1;
        // The last row is played so that completion has to wrap to the first track, which only
        // ALL_TRACKS allows.
        tapRow(last);
        // Sent without settling, so the refresh is still pending when the screen pauses and stops.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        controller.pause().stop();
        Start.settle();
        play(Start.CLIP_MS);
        assertTrue(service.isPlaying());
        // Wrapping back to "Silence One" shows that the refreshed playlist kept the repeat mode
        // chosen before the refresh.
        assertEquals("Silence One", service.getNowPlayingText());
    }

    @Test
    public void shuffleAndRepeatModesCycleAndComeBackAtNextStart() {
        launch();
        assertNotEquals(accent(), indicator(R.id.indicator_shuffle).getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(accent(), indicator(R.id.indicator_shuffle).getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // Each click on the repeat indicator moves OFF to ONE_TRACK, then ALL_TRACKS, then back to
        // OFF, with a toast for each step.
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        // Sets repeat-one from the menu after the cycle left repeat off, so the relaunch below
        // must restore ONE_TRACK together with shuffle.
        pick(R.id.repeat_mode_single);
        controller.pause().stop().destroy();
        Start.settle();
        // The second launch, after destroy, must bring back both modes, the accent tint on shuffle
        // and the repeat-one icon.
        launch();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(accent(), indicator(R.id.indicator_shuffle).getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(indicator(R.id.indicator_repeat).getDrawable()).getCreatedFromResId());
        pick(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertNotEquals(accent(), indicator(R.id.indicator_shuffle).getColorFilter());
    }

    @Test
    public void shareNamesThePlayingTrackOrTheApp() {
        launch();
        pick(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Alatfal", share.getStringExtra(Intent.EXTRA_TEXT));
        // Once row 1 plays, the share text names its title instead of the app.
        tapRow(1);
        pick(R.id.share);
        assertEquals("Listening to Silence Two", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        pick(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unplayableTrackShowsTheServiceError() {
        launch();
        AudioItem item = (AudioItem) activity.recyclerView.getAdapter().getItem(2);
        // Makes setting this row's URL as a data source throw IOException, so starting it fails
        // before playback.
        ShadowMediaPlayer.addException(DataSource.toDataSource(item.url), new IOException());
        tapRow(2);
        assertTrue(service.isStopped());
        // The title line shows the service's error text in place of the track title.
        assertEquals("Unable to play " + item.title, text(R.id.track_title));

        // From here on, every prepared clip raises MEDIA_ERROR_UNKNOWN 1000 ms into playback, and
        // the provider no longer records into played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Start.CLIP_MS, 0);
            info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        tapRow(0);
        assertTrue(service.isPlaying());
        // 2000 ms of idling passes the 1000 ms error offset, after which the service is stopped
        // and shows the error.
        play(2000);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Silence One", text(R.id.track_title));
    }
}
