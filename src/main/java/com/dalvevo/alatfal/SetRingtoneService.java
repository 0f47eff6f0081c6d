/*
 * Each request runs on the IntentService worker thread. It reads the track, target folder and
 * sound type from the intent extras and opens the track through open. It then creates a MediaStore
 * entry flagged for that type, copies the bytes into the entry and makes it the system default for
 * the type. Every outcome caught by the handler, including failures while opening or closing the
 * source, ends in one local broadcast: RINGTONE_SET with the type and new URI, or ERROR with the
 * exception text.
 */
package com.dalvevo.alatfal;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the shared ringtones, notifications or alarms folder, adds it to the
 * MediaStore and makes it the default sound of that type. Broadcasts RINGTONE_SET (with
 * RINGTONE_TYPE and RINGTONE_URI) or ERROR (with ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra and broadcast action is this prefix plus a short name, so senders and receivers
     * have to build names with the same prefix.
     */
    private static final String PREFIX = "com.dalvevo.alatfal.SetRingtoneService.";

    public SetRingtoneService() {
        // IntentService uses this name for its worker thread, which handles queued intents one at
        // a time.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing AUDIO_ITEM leaves null here; open then throws a NullPointerException, which
        // the RuntimeException catch turns into an ERROR broadcast.
        AudioItem audioItem = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra defaults to TYPE_RINGTONE. Any value other than notification or
        // alarm is stored in the ringtones folder below.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent broadcast;
        // Because the stream is opened in the resource header, a failure to open or close it is
        // caught below as well.
        try (InputStream in = open(audioItem, folder)) {
            // For example, TYPE_ALARM picks DIRECTORY_ALARMS, and TYPE_RINGTONE or any
            // unrecognised type picks DIRECTORY_RINGTONES.
            String directoryName = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                    : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            String filename = AudioItem.getFilename(audioItem.url);

            // Add it to the MediaStore as a sound of the type, in the shared folder of that type
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.TITLE, audioItem.title);
            values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
            // For the three recognised types exactly one of these flags is true. For any other
            // type all three are false, even though the file goes to the ringtones folder.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            // From Android 10 the entry is placed by relative path and display name; before that
            // it is placed by an absolute file path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the MediaStore makes the file, the app may not write there itself
                values.put(MediaStore.Audio.Media.DISPLAY_NAME, filename);
                values.put(MediaStore.Audio.Media.RELATIVE_PATH, directoryName);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                // The public folder may not exist yet. mkdirs creates it and its parents, and its
                // result is not checked.
                File directory = Environment.getExternalStoragePublicDirectory(directoryName);
                directory.mkdirs();
                String path = new File(directory, filename).getAbsolutePath();
                values.put(MediaStore.Audio.Media.DATA, path);
                // getContentUriForPath chooses the internal or external audio table from the path,
                // so the insert matches where the file lives.
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
            }
            // insert returns null when the entry can't be made. Turning that into an IOException
            // routes it to the same ERROR broadcast as other failures.
            if (uri == null) {
                throw new IOException("Unable to add " + filename + " to the media store");
            }
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, and only count bytes are written each
                // time, so a short last chunk is not padded.
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
            }
            // This runs only after the copy has finished, so the default never points at a partial
            // file. A SecurityException here is a RuntimeException and ends in ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            broadcast = new Intent(PREFIX + "RINGTONE_SET");
            broadcast.putExtra(PREFIX + "RINGTONE_TYPE", type);
            broadcast.putExtra(PREFIX + "RINGTONE_URI", uri);
        } catch (IOException | RuntimeException e) {
            // toString gives the exception's class name followed by its message.
            broadcast = new Intent(PREFIX + "ERROR");
            broadcast.putExtra(PREFIX + "ERROR_MESSAGE", e.toString());
        }
        // LocalBroadcastManager matches a broadcast only if every one of its categories is in the
        // receiver's filter, so receivers must list DEFAULT.
        broadcast.addCategory("android.intent.category.DEFAULT");
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Opens the track: an asset (inside the playlist's folder), an http(s) URL or a local file.
     */
    private InputStream open(AudioItem audioItem, String folder) throws IOException {
        if (audioItem.isAsset()) {
            // Assets are looked up inside the playlist's folder when one is given. For example,
            // folder "pl" and url "a.mp3" open "pl/a.mp3", while a null or empty folder opens
            // "a.mp3".
            return getAssets().open(((folder != null) && !"".equals(folder)) ? folder + "/" + audioItem.url : audioItem.url);
        } else if (audioItem.isDownloadable()) {
            return new URL(audioItem.url).openConnection().getInputStream();
        }
        // Anything that is neither an asset nor downloadable is treated as a local file path.
        return new FileInputStream(audioItem.url);
    }
}
