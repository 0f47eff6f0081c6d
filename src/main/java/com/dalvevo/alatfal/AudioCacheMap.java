/*
 * Keeps one record per URL in an access-ordered LinkedHashMap: the path, partial-download path,
 * size, position, completion and state. Every get or put moves an entry to the end, so the front
 * holds the least recently used. Each put past maxItems evicts the front entry, deletes its files
 * and tells deleteListener. Mutators create records on demand and synchronize on the map. save and
 * load round-trip it as a JSON array in the app's private storage, keeping the recency order.
 */
package com.dalvevo.alatfal;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

// The audio cache: url -> CacheItem, least recently used first; past maxItems the oldest entries and their files go
public class AudioCacheMap
{
	/**
	 * Told after an eviction; success is false only when the main file existed and could not be
	 * deleted.
	 */
	public interface DeleteListener
	{
		void onDeleted(String url, String path, boolean success);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	private final int maxItems;
	/**
	 * The third argument, true, selects access order. Example with maxItems 2 and entries a, b:
	 * getItem(a) makes the order b, a; putting c makes the size 3, so b is dropped and its files
	 * deleted.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
	{
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
		{
			if (size() <= maxItems) return false;
			drop(eldest.getKey(), eldest.getValue());
			return true;
		}
	};

	public DeleteListener deleteListener;
	public StatusListener statusListener;

	public AudioCacheMap(int maxItems, DeleteListener deleteListener)
	{
		this.maxItems = maxItems;
		this.deleteListener = deleteListener;
	}

	// Delete the files of a dropped entry
	private void drop(String url, CacheItem item)
	{
		String path = pathOf(url, item);
		boolean success = delete(path);
		// The partial file is removed too, but its result is not reported.
		if (item.tempPath != null) delete(item.tempPath);
		if (deleteListener != null) deleteListener.onDeleted(url, path, success);
	}

	private static boolean delete(String path)
	{
		File file = new File(path);
		// A file that is already gone counts as deleted.
		return !file.exists() || file.delete();
	}

	// The item for the url, created when absent
	private CacheItem obtain(String url)
	{
		CacheItem item = items.get(url);
		if (item == null) {
			item = new CacheItem();
			item.filename = AudioItem.getFilename(url);
			items.put(url, item);
		}
		return item;
	}

	private String pathOf(String url, CacheItem item)
	{
		// With no stored path the file lives in the cache folder under the URL's last file name,
		// so a URL ending in song.mp3 maps to <directory>/song.mp3.
		return item != null && item.path != null ? item.path : getDirectory() + "/" + AudioItem.getFilename(url);
	}

	public synchronized boolean has(String url)
	{
		// containsKey is not an access, so has() leaves the order alone, unlike getItem and
		// isDownloaded.
		return items.containsKey(url);
	}

	public synchronized CacheItem getItem(String url)
	{
		CacheItem item = items.get(url);
		// An absent URL yields CacheItem.empty() instead of a new record, so reading never adds an
		// entry.
		return item != null ? item : CacheItem.empty();
	}

	public CacheItem.CacheState getState(String url)
	{
		return getItem(url).state;
	}

	public synchronized void setStatus(String url, CacheItem.CacheState state)
	{
		CacheItem item = obtain(url);
		// The listener hears only real changes; setting the same state twice notifies once.
		if (item.state != state) {
			item.state = state;
			if (statusListener != null) statusListener.onStatusChanged(url, state);
		}
	}

	public synchronized void setComplete(String url, boolean complete)
	{
		obtain(url).complete = complete;
	}

	public synchronized boolean isDownloaded(String url)
	{
		CacheItem item = items.get(url);
		return item != null && item.complete;
	}

	// Record a finished download of the url at path
	public synchronized void setDownloaded(String url, String path)
	{
		CacheItem item = obtain(url);
		item.path = path;
		// The file name follows the actual path, which may differ from the one derived from the
		// URL.
		item.filename = new File(path).getName();
		item.complete = true;
		setStatus(url, CacheItem.CacheState.DOWNLOADED);
	}

	public synchronized void setSize(String url, int size)
	{
		obtain(url).size = size;
	}

	public synchronized void setSizeAndStatus(String url, int size, CacheItem.CacheState state)
	{
		setSize(url, size);
		setStatus(url, state);
	}

	public synchronized void setPosition(String url, int position)
	{
		obtain(url).position = position;
	}

	// Where the file of the url is (or will be) stored
	public synchronized String getPath(String url)
	{
		return pathOf(url, items.get(url));
	}

	// The file of an incomplete download ("" if none)
	public synchronized String getTempPath(String url)
	{
		CacheItem item = items.get(url);
		return item != null && item.tempPath != null ? item.tempPath : "";
	}

	public synchronized void setTempPath(String url, String tempPath)
	{
		obtain(url).tempPath = tempPath;
	}

	public String createTempPath(String url)
	{
		// Example: a path ending in song.mp3 gives song.mp3.part beside it.
		return getPath(url) + ".part";
	}

	// The app's folder for cached audio files in shared storage
	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.dalvevo.alatfal/files/audio_cache").getPath();
	}

	// Add the other map's items that this one lacks
	public void mergeFrom(AudioCacheMap other)
	{
		Map<String, CacheItem> others;
		// The other map is snapshotted under its own lock and merged under this one, so the two
		// locks are never held together. Entries already here win, and added records are the other
		// map's own objects.
		synchronized (other) {
			others = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
				if (!items.containsKey(entry.getKey())) items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	// Write the map to the app's private file of that name (as a JSON array)
	public synchronized void save(Context context, String filename) throws IOException
	{
		JSONArray array = new JSONArray();
		try {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				// org.json drops a key whose value is null, and load's optString default turns the
				// missing key back into null.
				array.put(new JSONObject().put("url", entry.getKey()).put("filename", item.filename)
						.put("path", item.path).put("tempPath", item.tempPath).put("size", item.size)
						.put("complete", item.complete).put("position", item.position).put("state", item.state.name()));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			out.write(array.toString().getBytes("UTF-8"));
		}
	}

	// Read a map from the app's private file of that name (FileNotFoundException when there is none)
	static AudioCacheMap load(Context context, String filename) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = context.openFileInput(filename)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
		}
		// maxItems comes from AudioCacheService's default size, not from the saved file.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		try {
			JSONArray array = new JSONArray(bytes.toString("UTF-8"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				CacheItem item = new CacheItem();
				item.filename = json.optString("filename", null);
				item.path = json.optString("path", null);
				item.tempPath = json.optString("tempPath", null);
				item.size = json.optInt("size");
				item.complete = json.optBoolean("complete");
				item.position = json.optInt("position");
				item.state = CacheItem.CacheState.valueOf(json.getString("state"));
				// Entries are put in file order, which save wrote least recent first, so recency
				// survives a round trip.
				map.items.put(json.getString("url"), item);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		return map;
	}
}
