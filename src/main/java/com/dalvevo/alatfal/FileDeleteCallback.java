/*
 * Shows a long toast naming the path when a background file deletion reports failure; a successful
 * deletion shows nothing.
 */
package com.dalvevo.alatfal;

import android.content.Context;
import android.widget.Toast;

// Tells the user when a file could not be deleted
public class FileDeleteCallback implements FileDeleteTask.DeleteCallback
{
	private final Context context;
	private final String path;

	public FileDeleteCallback(Context context, String path)
	{
		// Keeps the application context, since the result arrives after the deletion, possibly
		// once the calling screen is gone.
		this.context = context.getApplicationContext();
		this.path = path;
	}

	@Override
	public void onResult(boolean success)
	{
		if (!success) {
			Toast.makeText(context, context.getString(R.string.unable_to_delete_file, path), Toast.LENGTH_LONG).show();
		}
	}
}
