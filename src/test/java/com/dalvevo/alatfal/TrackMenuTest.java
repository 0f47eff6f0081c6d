/*
 * Robolectric tests for the context menu that a long press opens on a track row of Audio626283.
 * They drive each pick through its dialogs, the Settings and permission round trips, and the
 * broadcasts SetRingtoneService sends back. setUp starts two local HTTP servers: one answers the
 * SHOUTcast status page that the track info task reads, the other serves the M3U playlist whose
 * stream becomes the radio row, and only while the activity launches. Broadcasts are collected
 * into a list in order of arrival, and tests read them by index. Picks and dialog clicks are
 * followed by Start.settle before anything is checked.
 */
package com.dalvevo.alatfal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.Adapter;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The track context menu: a long press on a row, and each pick of the menu Audio626283.onCreateTrackMenu builds. */
@RunWith(RobolectricTestRunner.class)
public class TrackMenuTest {

    /**
     * Indexes of rows among the list's children, as longPress uses them: the expected texts show
     * row 0 is the asset clip Silence One and row 2 the Local Radio stream.
     */
    private static final int ASSET = 0, RADIO = 2;

    private HttpServer shoutcast;
    private String streamUrl;
    /**
     * Body of the status page, read on the server's thread, hence volatile. Commas split its
     * fields: in the expected text, 12, 30, 100, 9 and 128 come out as current, peak, max and
     * unique listeners and bitrate, the 1 goes with Stream is online, and everything after the
     * sixth comma, commas included, is the song.
     */
    private volatile String status7 = "12,1,30,100,9,128,Song, with a comma";
    /**
     * A count of 0 lets the status page answer at once; a test that installs a fresh count of 1
     * holds the answer back until it counts down, or for at most 10 seconds.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);
    /**
     * Counted down after the status page has answered, so a test can wait until the server has
     * really replied.
     */
    private final CountDownLatch answered = new CountDownLatch(1);
    /**
     * Filled by the receiver registered in setUp.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private ActivityController<Audio626283> controller;
    private Audio626283 activity;

    @Before
    public void setUp() throws Exception {
        // Clears the playlist held statically by Audio626283_PlaylistManager, so that each launch
        // starts without one left over from an earlier test.
        Audio626283_PlaylistManager.setLoadedPlaylist(null);
        // A SHOUTcast server: its status page answers a browser only
        shoutcast = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        shoutcast.createContext("/7.html", exchange -> {
            try {
                // The wait gives up after 10 seconds even if hold is never counted down, so the
                // server thread is not blocked for good.
                hold.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still answers the request.
                Thread.currentThread().interrupt();
            }
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            // A request with no User-Agent, or one not starting with Mozilla, gets 404 with the
            // same body.
            send(exchange, (agent != null) && agent.startsWith("Mozilla") ? 200 : 404, "<html><body>" + status7 + "</body></html>");
            answered.countDown();
        });
        shoutcast.start();
        // The playlist lists this URL: the radio's status is then fetched from /7.html on the same
        // host and port, and share sends this URL as the link.
        streamUrl = "http://127.0.0.1:" + shoutcast.getAddress().getPort() + "/stream";
        HttpServer m3u = null;
        // Port 8000 is fixed, so binding is retried every 100 ms while another run holds it:
        // attempts 0 to 299 sleep, and the failure at attempt 300 is rethrown, which is 301 tries
        // or about 30 seconds.
        for (int tries = 0; m3u == null; tries++) {
            try {
                m3u = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
            } catch (BindException e) {
                if (tries == 300) {
                    throw e;
                }
                Thread.sleep(100); // another test run serves it now
            }
        }
        m3u.createContext("/radio.m3u", exchange -> send(exchange, 200, "#EXTM3U\n" + streamUrl + "\n"));
        m3u.start();
        controller = Start.launch();
        m3u.stop(0); // the list is expanded
        activity = controller.get();
        // The manager posts deliveries to the main looper, so the list fills only after the queued
        // work has run, which is why picks settle before broadcasts are read.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter("RINGTONE_SET", "ERROR"));
        // With storage mounted and write permission granted, a ringtone pick copies the file at
        // once; the permission test denies it again itself.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // Only the status server is still running here, since the playlist server was stopped
        // right after launch.
        shoutcast.stop(0);
    }

    // Track info

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescription() throws Exception {
        longPress(ASSET, R.string.audio_context_menu_track_info);
        // innerText joins the dialog's texts with spaces: title, track name, description heading
        // and text, then the OK button.
        assertEquals("Track info Silence One Description A silent placeholder clip OK", shownText());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsShoutcastStatusAndSong() throws Exception {
        longPress(RADIO, R.string.audio_context_menu_track_info);
        assertEquals("Track info Local Radio\n\nSong, with a comma Stream status Stream is online\nCurrent listeners: 12 (9 unique)\n"
                + "Peak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps Description A live stream listed in an M3U playlist OK", shownText());
    }

    @Test
    public void trackInfoOfALiveStreamWhoseServerAnswersBadlyShowsNoStatus() throws Exception {
        // A page without the comma-separated figures: the dialog then leaves out both the song and
        // the Stream status section.
        status7 = "<h1>Invalid resource</h1>";
        longPress(RADIO, R.string.audio_context_menu_track_info);
        assertEquals("Track info Local Radio Description A live stream listed in an M3U playlist OK", shownText());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws InterruptedException {
        // Holds the status page back, so the progress dialog is still up when it is cancelled.
        hold = new CountDownLatch(1);
        longPress(RADIO, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals("Getting track info…", ShadowView.innerText(progress.getWindow().getDecorView()));
        TrackInfoTask task = activity.trackInfoTask;
        progress.cancel();
        Start.settle();
        assertTrue(task.isCancelled());
        // Only after the server has answered and the looper has settled can the test show that the
        // late result opened nothing: the latest dialog is still the progress one.
        hold.countDown();
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        Start.settle();
        assertFalse(activity.showingTrackInfo);
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void trackInfoComesBackAfterARotation() throws Exception {
        longPress(RADIO, R.string.audio_context_menu_track_info);
        String shown = shownText();
        // recreate destroys and rebuilds the activity as a rotation does, so the field must point
        // at the new instance.
        activity = controller.recreate().get();
        Start.settle();
        // Android brings back the managed dialog it saved; Robolectric's ShadowActivity keeps its own and does not
        activity.showDialog(2);
        assertEquals(shown, shownText());
    }

    // Ringtone, notification and alarm sound

    @Test
    public void setAsRingtoneNotificationOrAlarmCopiesTheTrackIntoItsSharedFolderAndMakesItTheDefault() throws IOException {
        // Parallel arrays: index i pairs a menu title with its RingtoneManager type and the shared
        // folder the copy must land in.
        int[] menu = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < menu.length; i++) {
            longPress(ASSET, menu[i]);
            // Each pick adds exactly one broadcast, so the i-th broadcast belongs to the i-th
            // pick; an ERROR instead fails the action check.
            Intent set = broadcasts.get(i);
            assertEquals(PREFIX + "RINGTONE_SET", set.getAction());
            Uri uri = set.getParcelableExtra(PREFIX + "RINGTONE_URI");
            assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]));
            // The copy's MediaStore row must sit under the folder for its type, for example
            // Environment.DIRECTORY_ALARMS for the alarm pick.
            try (Cursor row = activity.getContentResolver().query(uri, new String[]{MediaStore.Audio.Media.RELATIVE_PATH}, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertEquals(folders[i], row.getString(0));
            }
            // The copy must match the bundled asset byte for byte.
            try (InputStream copy = activity.getContentResolver().openInputStream(uri); InputStream clip = activity.getAssets().open("silence_1.mp3")) {
                assertArrayEquals(clip.readAllBytes(), copy.readAllBytes());
            }
        }
    }

    @Test
    public void aTrackThatCanNotBeCopiedBroadcastsAnError() {
        // Starts the service directly, bypassing the menu, with a path to a file that does not
        // exist.
        Intent intent = new Intent(activity, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem("/missing/clip.mp3", "Missing", null, AudioItem.AudioType.FILE));
        intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        activity.startService(intent);
        Start.settle();
        assertEquals(PREFIX + "ERROR", broadcasts.get(0).getAction());
        // The failed copy must leave the default alarm unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void withoutWriteSettingsThePermissionDialogLeadsToTheSettingsAndBack() {
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        // MODE_ERRORED on the write-settings app op leaves the app without that permission, so the
        // pick must ask for it first.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        longPress(ASSET, R.string.audio_context_menu_alarm_sound);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This app needs permission to change your system settings.", shadowOf(dialog).getMessage());
        click(dialog);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.dalvevo.alatfal"), settings.getData());
        // Grants the op, then delivers RESULT_OK as if the user came back from the settings
        // screen; the pending alarm pick must then complete.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        Start.settle();
        assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(0).getAction());
    }

    @Test
    public void withoutStoragePermissionItIsAskedForWithItsRationaleWhenAndroidSaysSo() {
        // Both rounds run in one activity: first with no rationale, where the request goes out at
        // once, then with one, where the explanation dialog comes first and its positive button
        // sends the request.
        for (boolean rationale : new boolean[]{false, true}) {
            broadcasts.clear();
            shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, rationale);
            // The last request before the pick, so assertNotSame proves the pick made a new one.
            ShadowActivity.PermissionsRequest before = shadowOf(activity).getLastRequestedPermission();
            longPress(ASSET, R.string.audio_context_menu_notification_sound);
            if (rationale) {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                assertEquals("This app needs permission to save the file to your device.", shadowOf(dialog).getMessage());
                click(dialog);
            }
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertNotSame(before, request);
            assertEquals(2, request.requestCode);
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The system's answer, as Android delivers it to the activity
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED}));
            Start.settle();
            // The list was cleared at the start of this round, so its last entry comes from this
            // round's pick.
            assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(broadcasts.size() - 1).getAction());
        }
    }

    @Test
    public void aLiveStreamIsRefusedAndARingtoneNeedsAPhone() {
        // A stream can't be copied, so this pick ends with a toast and sends no broadcast.
        longPress(RADIO, R.string.audio_context_menu_notification_sound);
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
        // With no phone, the asset row's menu loses its ringtone item.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(Arrays.asList("Track info", "Set as notification sound", "Set as alarm sound", "Share"), longPress(ASSET));
        // The missing item is built by hand and passed to onContextItemSelected, which must still
        // refuse it with a toast.
        RoboMenuItem ringtone = new RoboMenuItem(ASSET);
        ringtone.setGroupId(1);
        activity.onContextItemSelected(ringtone);
        assertEquals("Unable to set a ringtone on a device without a phone", ShadowToast.getTextOfLatestToast());
        Start.settle();
        // Neither refused pick may have sent anything, even after settling.
        assertTrue(broadcasts.isEmpty());
    }

    // Share

    @Test
    public void shareSendsTheTrackTitleAndItsUrlWhenPublic() {
        // The stream is shared with its title and URL; the asset further down is shared by title
        // alone.
        longPress(RADIO, R.string.audio_context_menu_share);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Local Radio " + streamUrl, send.getStringExtra(Intent.EXTRA_TEXT));
        longPress(ASSET, R.string.audio_context_menu_share);
        assertEquals("Listening to Silence One", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    private static final String PREFIX = "com.dalvevo.alatfal.SetRingtoneService.";

    /** Long-presses the track's row: the titles of the context menu it opens. */
    private List<CharSequence> longPress(int track) {
        // getChildAt counts the list's visible children, so track names a row only while the list
        // shows its top rows; the long click must be handled for the menu dialog to exist.
        assertTrue(activity.recyclerView.getChildAt(track).performLongClick());
        // The context menu shows as the latest alert dialog, whose adapter items are the menu's
        // MenuItems.
        Adapter items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
        List<CharSequence> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(((MenuItem) items.getItem(i)).getTitle());
        }
        return titles;
    }

    /** Long-presses the track's row and picks the item with that title from its context menu. */
    private void longPress(int track, int itemTitle) {
        // The title is matched against the resource string, so the menu's order doesn't matter; a
        // title missing from the menu gives -1 and fails the next check.
        int item = longPress(track).indexOf(activity.getString(itemTitle));
        assertTrue(item >= 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Start.settle();
    }

    /** The text the latest dialog shows, once the track info task is done. */
    private String shownText() throws Exception {
        // For the radio row a TrackInfoTask is running: waiting up to 10 seconds for it and then
        // settling lets its result dialog appear before the text is read. With no task, the latest
        // dialog is read as it is.
        TrackInfoTask task = activity.trackInfoTask;
        if (task != null) {
            task.get(10, TimeUnit.SECONDS);
            Start.settle();
        }
        return ShadowView.innerText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private static void click(AlertDialog dialog) {
        // Settles after the click, so whatever the button starts has run before the caller checks.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.settle();
    }

    private static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(PREFIX + action);
        }
        // Adding CATEGORY_DEFAULT lets intents that carry that category match too; an intent with
        // no categories matches either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private static void send(com.sun.net.httpserver.HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The length is the UTF-8 byte count, not the character count; closing the body stream
        // ends the exchange.
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
