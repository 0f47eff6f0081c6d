package com.dalvevo.alatfal;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// SET_DOWNLOADED ("com.dalvevo.alatfal.AudioCacheUpdater.action.SET_DOWNLOADED", its only action): records a
// finished download (KEY at PATH) in the cache AUDIO_CACHE_FILENAME and saves it (a foreground service)
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.createNotification(this));
		String filename = intent.getStringExtra("com.dalvevo.alatfal.extra.AUDIO_CACHE_FILENAME");
		String result = "SAVED";
		try {
			// The map in memory, else the one in its file, else a new one
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null) {
				try {
					map = AudioCacheMap.load(this, filename);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			map.setDownloaded(intent.getStringExtra("com.dalvevo.alatfal.extra.KEY"),
					intent.getStringExtra("com.dalvevo.alatfal.extra.PATH"));
			AudioCacheService.registerCache(filename, map);
			map.save(this, filename);
		} catch (IOException e) {
			result = "ERROR";
		}
		stopForeground(true);
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent("com.dalvevo.alatfal.AudioCacheUpdater.broadcast." + result)
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtras(intent));
	}
}
