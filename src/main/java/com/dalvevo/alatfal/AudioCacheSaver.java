/*
 * Runs as a short foreground service while writing a registered cache map to its private file. It
 * then removes the notification and broadcasts SAVED or ERROR locally with the file name.
 */
package com.dalvevo.alatfal;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// Writes the cache map registered under FILENAME to the app's private file of that name (a foreground service)
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	// The notification of the cache services running in the foreground
	static Notification createNotification(Context context)
	{
		// Posted on the "audio_cache" channel and marked ongoing; AudioCacheUpdater shows the same
		// notification while it works.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setOngoing(true)
				.build();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		startForeground(R.id.audio_cache_notification, createNotification(this));
		String filename = intent.getStringExtra("com.dalvevo.alatfal.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(filename);
		// ERROR stands when no map is registered under the name or the save throws.
		String result = "ERROR";
		if (map != null) {
			try {
				map.save(this, filename);
				result = "SAVED";
			} catch (IOException e) {
			}
		}
		// Passing true removes the notification as the service leaves the foreground.
		stopForeground(true);
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent("com.dalvevo.alatfal.AudioCacheSaver.broadcast." + result)
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtra("com.dalvevo.alatfal.extra.FILENAME", filename));
	}
}
