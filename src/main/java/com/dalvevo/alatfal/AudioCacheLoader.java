/*
 * On its worker thread, loads a saved cache map and registers it with AudioCacheService under its
 * file name. It then broadcasts LOADED, FILE_NOT_FOUND or ERROR locally, echoing the file name and
 * the MERGE_AND_DELETE flag (false when absent) for the receiver.
 */
package com.dalvevo.alatfal;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Reads the cache map in the app's private file FILENAME and registers it under that name
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.dalvevo.alatfal.extra.FILENAME");
		String result;
		try {
			AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent("com.dalvevo.alatfal.AudioCacheLoader.broadcast." + result)
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtra("com.dalvevo.alatfal.extra.FILENAME", filename)
						.putExtra("com.dalvevo.alatfal.extra.MERGE_AND_DELETE",
								intent.getBooleanExtra("com.dalvevo.alatfal.extra.MERGE_AND_DELETE", false)));
	}
}
