/*
 * Runs as an intent service that handles queued intents one at a time on a worker thread, each
 * downloading FROM_URI over HTTP into a .part file and renaming it to TO_PATH on success. Each
 * stage goes out as a local broadcast (the BROADCAST prefix plus DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR) carrying all extras of the request. Cancel intents are recorded
 * in a concurrent set as they arrive, which the worker checks before starting and before each
 * read.
 */
package com.dalvevo.alatfal;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Downloads FROM_URI to TO_PATH (through TO_PATH + ".part") one intent at a time, broadcasting its progress
// with the extras of the intent; CANCEL (FROM_URI) stops a running download or skips a queued one
public class FileDownloader extends IntentService
{
	private static final String ACTION_CANCEL = "com.dalvevo.alatfal.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.dalvevo.alatfal.FileDownloader.broadcast.";
	private static final String EXTRA_FROM_URI = "com.dalvevo.alatfal.extra.FROM_URI";
	/**
	 * A progress broadcast is sent once at least this many bytes have arrived since the previous
	 * one, not on every read.
	 */
	private static final int PROGRESS_STEP = 65536; // Bytes between progress broadcasts

	// URIs whose download is to be cancelled
	private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	private LocalBroadcastManager broadcaster;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	// Cancel right away, before the queued intents are handled
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as each intent arrives, so a cancel is marked while an earlier
		// download is still running on the worker; super still queues the cancel intent itself.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelledUris.add(intent.getStringExtra(EXTRA_FROM_URI));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String uri = intent.getStringExtra(EXTRA_FROM_URI);
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// No download of that URI was queued before the cancel: answer it anyway
			if (cancelledUris.remove(uri)) broadcaster.sendBroadcast(result("CANCELLED", intent));
			return;
		}
		String toPath = intent.getStringExtra("com.dalvevo.alatfal.extra.TO_PATH");
		File temp = new File(toPath + ".part");
		// A cancel that arrived while this request waited in the queue skips the download;
		// removing the mark lets a later request for the same URI run.
		if (cancelledUris.remove(uri)) {
			cancel(intent, temp);
			return;
		}
		broadcaster.sendBroadcast(result("DOWNLOADING", intent));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.dalvevo.alatfal.extra.ACCEPT_HEADER"));
			int status = connection.getResponseCode();
			// Only the media type before any parameters is compared, so a type with a charset
			// parameter checks as the bare type.
			String type = connection.getContentType() != null ? connection.getContentType().split(";")[0].trim() : "";
			ArrayList<String> unacceptable =
					intent.getStringArrayListExtra("com.dalvevo.alatfal.extra.UNACCEPTABLE_MIME_TYPES");
			if (status >= 400) {
				error(intent, "HTTP " + status + " " + connection.getResponseMessage());
				return;
			}
			if (unacceptable != null && unacceptable.contains(type)) {
				error(intent, "Unacceptable type " + type);
				return;
			}
			// A missing length (-1) is sent as a total of 0.
			long total = Math.max(connection.getContentLengthLong(), 0L), done = 0, reported = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
				byte[] buffer = new byte[8192];
				// Checking the set before each read stops a cancelled copy within one buffer; read
				// returning -1 at the end of the stream ends the loop.
				for (int n; !cancelledUris.contains(uri) && (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
					done += n;
					if (done - reported >= PROGRESS_STEP) {
						reported = done;
						broadcaster.sendBroadcast(result("PROGRESS", intent)
								.putExtra("com.dalvevo.alatfal.extra.PROGRESS_BYTES", done)
								.putExtra("com.dalvevo.alatfal.extra.TOTAL_BYTES", total));
					}
				}
			}
			// Both streams are closed by now, so the partial file is fully written before it is
			// deleted or renamed.
			if (cancelledUris.remove(uri)) {
				cancel(intent, temp);
			} else if (temp.renameTo(new File(toPath))) {
				broadcaster.sendBroadcast(result("DOWNLOADED", intent));
			} else {
				throw new IOException("Unable to rename " + temp + " to " + toPath);
			}
		} catch (IOException e) {
			// Any I/O failure, including the rename failure above, deletes the partial file and
			// broadcasts ERROR with the exception message.
			temp.delete();
			error(intent, e.getMessage());
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	// A broadcast carrying all extras of the source intent
	private static Intent result(String name, Intent source)
	{
		return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(source);
	}

	private void cancel(Intent intent, File temp)
	{
		temp.delete();
		broadcaster.sendBroadcast(result("CANCELLED", intent));
	}

	private void error(Intent intent, String message)
	{
		broadcaster.sendBroadcast(result("ERROR", intent).putExtra("com.dalvevo.alatfal.extra.ERROR_MESSAGE", message));
	}
}
