package com.dalvevo.alatfal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Manages audio file cache and file downloads (Audio caching support)
public class AudioCacheService extends Service
        implements AudioCacheApi
{

	private static final int DEFAULT_CACHE_SIZE = 1024;
	String currentFilename = "";
	LocalBroadcastManager broadcaster; // Local broadcasts

	// Last time the cache was changed
	private long lastChangeTime;
	// Last time the cache was saved
	private long lastSaveTime;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private int activeDownloadCount; // # of active downloads still in progress
	private Set<String> pendingDownloads;

	// Filenames of the cache being saved and of one queued to be loaded
	private String savingFilename;
	private String queuedFilename = "";

	private String loadingFilename;

	private StatusListener statusListener;

	// Broadcast receivers
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	private static Map<String, AudioCacheMap> cacheRegistry; // filename -> cache map

	private AudioCacheMap.DeleteListener cacheDeleteListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public final void onDeleted(String url, String path_of_deleted, boolean success)
		{
			if (success) {
				broadcastDeleted(url, path_of_deleted);
			} else {
				broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path_of_deleted));
			}
		}
	};

	AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheDeleteListener);       // cache currently in use

	private StatusListener itemStatusListener = new StatusListener()
	{
		@Override
		public final void onStatusChanged(String url, CacheItem.CacheState state)
		{
			updateLastChange();
			Intent intent = new Intent();
			intent.setAction("com.dalvevo.alatfal.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory("android.intent.category.DEFAULT");
			intent.putExtra("com.dalvevo.alatfal.extra.STATUS", state.name());
			intent.putExtra("com.dalvevo.alatfal.extra.FILE", url);
			broadcaster.sendBroadcast(intent);
			if (statusListener != null) {
				statusListener.onStatusChanged(url, state);
			}
		}
	};

	static int getDefaultCacheSize()
	{
		return DEFAULT_CACHE_SIZE;
	}

	// Make service foreground to keep it alive
	private void showForegroundNotification(Notification notification)
	{
		++activeDownloadCount;
		this.startForeground(R.id.audio_download_notification, notification);
	}

	private void updateLastChange()
	{
		lastChangeTime = System.currentTimeMillis();
	}

	// Merge the cache loaded from the given file into the current one and delete the file
	private boolean mergeAndDelete(String file_cacheToMergeAndDelete)
	{
		boolean file_isToMergeAndDeleteValid = file_cacheToMergeAndDelete != null
				&& file_cacheToMergeAndDelete.length() > 0;
		// If valid cache to merge and delete
		if (file_isToMergeAndDeleteValid && !file_cacheToMergeAndDelete.equals(currentFilename)) {
			AudioCacheMap file_mapToMerge = getCache(file_cacheToMergeAndDelete);

			if (file_mapToMerge != null) {
				// If a map was provided
				if (file_mapToMerge != null) {
					// Grab it and use it for current cacheMap
					file_mapToMerge.deleteListener = cacheDeleteListener;
					file_mapToMerge.statusListener = itemStatusListener;

					if (file_mapToMerge != cache) {
						if (cache != null) {
							file_mapToMerge.mergeFrom(cache);
						}
					}

					cache = file_mapToMerge;
					// Register merged cache under the current filename
					registerCache(currentFilename, this.cache);
				}

				File file_cacheFileToDelete = getFileStreamPath(file_cacheToMergeAndDelete);
				String file_cacheFileToDeletePath = file_cacheFileToDelete.getAbsolutePath();
				if (file_cacheFileToDelete.exists()) {

					// Delete actual file
					new FileDeleteTask(new FileDeleteCallback(this, file_cacheFileToDeletePath))
							.execute(file_cacheFileToDeletePath);

				}

				markNotFound(this, file_cacheToMergeAndDelete);

				if (file_isToMergeAndDeleteValid) {
					if (cacheRegistry != null) {
						// Remove cache to merge and delete from cache registry
						cacheRegistry.remove(file_cacheToMergeAndDelete);
					}
				}
				return true;
			}
		}
		return false;
	}

	private void saveCacheIfChanged()
	{
		if (hasUnsavedChanges()) {
			saveCache(currentFilename);
		}
	}

	private void updateLastSave()
	{
		lastSaveTime = System.currentTimeMillis();
	}

	// Reuse updater service to write cache file
	private void startUpdater(String cacheFilename, String key, String path, Intent sourceIntent)
	{
		if (cacheFilename != null && !cacheFilename.isEmpty() && key != null && !key.isEmpty()
				&& path != null && !path.isEmpty()) {
			Intent updaterIntent = new Intent("com.dalvevo.alatfal.AudioCacheUpdater.action.SET_DOWNLOADED", null,
					getApplicationContext(), AudioCacheUpdater.class);
			if (sourceIntent != null) {
				updaterIntent.putExtras(sourceIntent.getExtras());
			}
			updaterIntent.putExtra("com.dalvevo.alatfal.extra.AUDIO_CACHE_FILENAME", cacheFilename);
			updaterIntent.putExtra("com.dalvevo.alatfal.extra.KEY", key);
			updaterIntent.putExtra("com.dalvevo.alatfal.extra.PATH", path);
			ContextCompat.startForegroundService(this, updaterIntent);
		}
	}

	private void broadcastAlreadyInCache(String from_path, String cache_path)
	{
		Intent intent = new Intent();
		intent.setAction("com.dalvevo.alatfal.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.dalvevo.alatfal.extra.FROM_URI", from_path);
		intent.putExtra("com.dalvevo.alatfal.extra.TO_PATH", cache_path);
		broadcaster.sendBroadcast(intent);
	}

	private boolean hasUnsavedChanges()
	{
		return lastChangeTime > lastSaveTime;
	}

	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory("service")
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void removePendingDownload(String url)
	{
		if (pendingDownloads != null) {
			pendingDownloads.remove(url);
			if (pendingDownloads.isEmpty()) {
				pendingDownloads = null;
			}
		}
	}

	private void onDownloadFinished()
	{
		--this.activeDownloadCount;
		if (this.activeDownloadCount <= 0) {
			this.activeDownloadCount = 0;
			this.saveCacheIfChanged();
			this.stopForeground(true);
		}
	}

	static String extractFileName(String full_path)
	{
		if (full_path == null) return "";

		int lastSlash = full_path.lastIndexOf('/');
		if (lastSlash < 0) {
			lastSlash = full_path.lastIndexOf('\\');
		}
		if (lastSlash >= 0) {
			full_path = full_path.substring(lastSlash + 1);
		}
		return full_path;
	}

	private void trackPendingDownload(String url)
	{
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(url);
	}

	// Save the cache specified by file_mappedToSave
	final void saveCache(String file_mappedToSave)
	{
		startSaver(file_mappedToSave, this.cache);
	}

	// Update file size in cache map
	public final void setItemSize(String url, int totalFileSize)
	{
		if (this.cache != null) this.cache.setSize(url, totalFileSize);
	}

	// Update the stored play position of the cache item
	public final void setPosition(String url, int position)
	{
		if (this.cache != null) this.cache.setPosition(url, position);
	}

	// Set file size and status
	public final void setItemSizeAndStatus(String url, int new_total_file_size,
                                           CacheItem.CacheState newCacheState)
	{
		if (this.cache != null) this.cache
				.setSizeAndStatus(url, new_total_file_size, newCacheState);
	}

	// Set the status of the cache item (see CacheItem.CacheState)
	public final void setItemStatus(String url, CacheItem.CacheState newCacheState)
	{
		if (this.cache != null) this.cache.setStatus(url, newCacheState);
	}

	final void broadcastDownloaded(String url, String path_of_downloaded)
	{
		Intent intent = new Intent();
		intent.setAction("com.dalvevo.alatfal.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.dalvevo.alatfal.extra.FROM_URI", url);
		intent.putExtra("com.dalvevo.alatfal.extra.TO_PATH", path_of_downloaded);
		broadcaster.sendBroadcast(intent);
	}

	// Switch to the cache specified by file_cacheToSelect
	final void selectCache(String file_cacheToSelect, boolean file_merge)
	{
		AudioCacheMap file_cachedMap = getCache(file_cacheToSelect);
		if (file_cachedMap == null) {
			cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, this.cacheDeleteListener);
			cache.statusListener = this.itemStatusListener;
			registerCache(file_cacheToSelect, this.cache);
			loadCache(file_cacheToSelect);
		} else {
			file_cachedMap.deleteListener = this.cacheDeleteListener;
			file_cachedMap.statusListener = this.itemStatusListener;
			if (file_merge && cache != null && file_cachedMap != cache) {
				file_cachedMap.mergeFrom(this.cache);
			}
			cache = file_cachedMap;
		}
		this.currentFilename = file_cacheToSelect;
	}

	// Start an asynchronous download for the specified URL; returns true if queued, pending or already cached
	public final boolean startDownload(String url, boolean file_overwrite, boolean file_autoplay,
                                       PendingIntent autoplayIntent)
	{
		if (isPendingDownload(url)) {
			return true;
		}

		if ( this.cache != null && url != null && url.length() > 0 ) { // If there's info to download
			if ( !file_overwrite // If not overwriting
					&& this.cache.isDownloaded(url) ) { // If entry exists, but its file missing, we download
				// Already in cache and file still there
				String cache_path = this.cache.getPath(url);
				File cache_file = new File(cache_path);
				String path_of_file = cache_path;
				if (cache_file.exists()) {
					this.cache.setStatus(url, CacheItem.CacheState.READY); // Nothing to do really
					broadcastAlreadyInCache(url, path_of_file);
					return true; // Already processed this one or its in the cache
				}
			}

			boolean file_isOnline = ConnectivityChecker.isConnected();
			// If internet connection is potentially OK
			if (file_isOnline) {
				// Append download to caching service to process downloads (queue it)
				this.cache.setStatus(url, CacheItem.CacheState.QUEUED);
				// Ensure cache folder exists
				new File(this.cache.getDirectory()).mkdirs();
				// Create temp file path
				String tempPath = this.cache.createTempPath(url);
				// Record temp path in cache
				this.cache.setTempPath(url, tempPath);
				// Create intent to process download
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.dalvevo.alatfal.extra.FROM_URI", url);
				String path_of_downloaded = this.cache.getPath(url);
				downloadIntent.putExtra("com.dalvevo.alatfal.extra.TO_PATH", path_of_downloaded);
				downloadIntent.putExtra("com.dalvevo.alatfal.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.dalvevo.alatfal.extra.AUTOPLAY", file_autoplay);
				downloadIntent.putExtra("com.dalvevo.alatfal.extra.AUDIO_CACHE_FILENAME", currentFilename);

				long download_start_timestamp = System.currentTimeMillis();
				downloadIntent.putExtra("com.dalvevo.alatfal.extra.TIMESTAMP", download_start_timestamp);

				if (autoplayIntent != null) { // If intent is specified,
					downloadIntent.putExtra("com.dalvevo.alatfal.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				downloadIntent.putExtra("com.dalvevo.alatfal.extra.OVERWRITE", false);

				ArrayList<String> file_unacceptable_MimeTypes = new ArrayList<>();
				file_unacceptable_MimeTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.dalvevo.alatfal.extra.UNACCEPTABLE_MIME_TYPES",
						file_unacceptable_MimeTypes);
				showForegroundNotification(getNotificationBuilder().setContentText("").build());
				startService(downloadIntent);
				trackPendingDownload(url);
				return true;
			}
		}
		return false;
	}

	// Return the associated directory for cached files
	public final String getDirectory()
	{
		// Return current directory where files for currently selected cache are stored
		return this.cache != null ? this.cache.getDirectory() : "";
	}

	// Load map with filename specified
	final void loadCache(String file_mapToLoad)
	{
		boolean file_isLoadingCacheFileSet = this.loadingFilename != null;
		boolean file_isFileBeingLoaded = file_mapToLoad != null && file_mapToLoad.equals(this.loadingFilename);
		boolean file_isAlreadyLoading = file_isLoadingCacheFileSet && file_isFileBeingLoaded;

		boolean file_proceedWithLoad = file_mapToLoad != null && file_mapToLoad.length() > 0
				&& !file_isAlreadyLoading;
		// If load specified, Return if loading already so it doesn't make any changes
		if (file_proceedWithLoad) { // If not already loading this file

			boolean isMapToLoadQueued = file_mapToLoad.equals(queuedFilename);
			// Append new intent to caching service for processing
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.dalvevo.alatfal.extra.FILENAME", file_mapToLoad);
			loadingFilename = file_mapToLoad; // Record to prevent possible loading of same file
			startService(intent); // Call load service to process
			if (isMapToLoadQueued) {
				queuedFilename = "";
			}
		}
	}

	final void broadcastDeleted(String url, String path_of_downloaded)
	{
		Intent intent = new Intent();
		intent.setAction("com.dalvevo.alatfal.AudioCache.broadcast.DELETED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.dalvevo.alatfal.extra.FROM_URI", url);
		intent.putExtra("com.dalvevo.alatfal.extra.TO_PATH", path_of_downloaded);
		broadcaster.sendBroadcast(intent);
	}

	// Set the given item in the cache as completed
	public final void setItemComplete(String url, boolean file_isFileDownloaded)
	{
		if (this.cache != null) this.cache.setComplete(url, file_isFileDownloaded);
	}

	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.dalvevo.alatfal.AudioCache.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.dalvevo.alatfal.extra.FILE", "");
		broadcaster.sendBroadcast(intent);
	}

	// Broadcast an error with a message
	final void broadcastErrorMessage(String url, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.dalvevo.alatfal.AudioCache.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.dalvevo.alatfal.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.dalvevo.alatfal.extra.FILE", url);
		broadcaster.sendBroadcast(intent);
	}

	final boolean isPendingDownload(String url)
	{
		return this.pendingDownloads != null && url != null && this.pendingDownloads.contains(url);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this); // To allow communication directly with service class
	}

	// As Service it can run in background and keep running during activity destruction if started with startService()
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Create notification channel if running Android SDK 26 or later
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Get audio cache to work with
		if ( cache == null || cache == AudioCacheMap.EMPTY ) { // If no usable cache yet
			cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheDeleteListener);
		}
		cache.statusListener = itemStatusListener;
		// Hook the downloader receiver to follow the files being downloaded
		if (downloaderReceiver == null) { // If not already listening for downloaded files
			IntentFilter filter = new IntentFilter(
					"com.dalvevo.alatfal.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.dalvevo.alatfal.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.dalvevo.alatfal.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.dalvevo.alatfal.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.dalvevo.alatfal.FileDownloader.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcaster.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null)  { // If hasn't started listening for save completions
			IntentFilter intentFilter = new IntentFilter("com.dalvevo.alatfal.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.dalvevo.alatfal.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.dalvevo.alatfal.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				// Hook up this receiver to the broadcaster
				broadcaster.registerReceiver(saverReceiver, intentFilter);
				savingFilename = ""; // Nothing to save yet
			}
		}
		if (loaderReceiver == null)  { // If hasn't started listening for load completions
			IntentFilter intentFilter = new IntentFilter("com.dalvevo.alatfal.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.dalvevo.alatfal.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.dalvevo.alatfal.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.dalvevo.alatfal.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				// Hook up this receiver to the broadcaster
				broadcaster.registerReceiver(loaderReceiver, intentFilter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null)  { // If hasn't started listening for update completions
			IntentFilter intentFilter = new IntentFilter("com.dalvevo.alatfal.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.dalvevo.alatfal.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.dalvevo.alatfal.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				// Hook up this receiver to the broadcaster
				broadcaster.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null) {
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)  { // If listening for save completions
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) { // If listening for load completions
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveCacheIfChanged();
		if ( cache != null ) {
			cache.deleteListener = null;
			cache.statusListener = null;
		}

		// Remove references to prevent leaks
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{

		String action_to_run = intent.getAction();
		if (!action_to_run.equals("com.dalvevo.alatfal.AudioCache.action.START")) {
			if (action_to_run.equals("com.dalvevo.alatfal.AudioCache.action.SAVE_CACHE")) {

				// Save cache file specified by the filename provided
				String filename_to_save = intent.getStringExtra("com.dalvevo.alatfal.extra.FILENAME");
				// If no filename given and there is one set, we use it
				if ((filename_to_save == null || filename_to_save.length() == 0)
						&& currentFilename != null && currentFilename.length() > 0) {
					filename_to_save = currentFilename;
				}

				// Save unless only changes are to be saved and nothing changed
				if (!intent.getBooleanExtra("com.dalvevo.alatfal.extra.ONLY_IF_CHANGED", false)
						|| hasUnsavedChanges()) {
					saveCache(filename_to_save);
				}
			} else if (action_to_run.equals("com.dalvevo.alatfal.AudioCache.action.LOAD_CACHE")) {

				// Load cache file specified by the filename provided
				String filenameToLoad = intent.getStringExtra("com.dalvevo.alatfal.extra.FILENAME");
				if ((filenameToLoad == null || filenameToLoad.length() == 0)
						&& currentFilename != null && currentFilename.length() > 0) {
					filenameToLoad = currentFilename;
				}
				loadCache(filenameToLoad); // In case filename is empty, nothing happens anyways

			} else if (action_to_run.equals("com.dalvevo.alatfal.AudioCache.action.SET_ITEM")) {

			} else if (action_to_run.equals("com.dalvevo.alatfal.AudioCache.action.DOWNLOAD")) {
				// Start an audio download (From URI, overwrite)
				String file_audioLink = intent.getStringExtra("com.dalvevo.alatfal.extra.FROM_URI");
				boolean overWriteCachedFile =
						intent.getBooleanExtra("com.dalvevo.alatfal.extra.OVERWRITE", false);

				// Start download and play it immediately when it gets to disk storage
				boolean playImmediatelyWhenDownloadComplete =
						intent.getBooleanExtra("com.dalvevo.alatfal.extra.AUTOPLAY", false);
				PendingIntent playbackCommandIntent =
						intent.getParcelableExtra("com.dalvevo.alatfal.extra.AUTOPLAY_INTENT");
				startDownload(file_audioLink, overWriteCachedFile, playImmediatelyWhenDownloadComplete, playbackCommandIntent);
			} else if (action_to_run.equals("com.dalvevo.alatfal.AudioCache.action.DELETE")) {

				String url = intent.getStringExtra("com.dalvevo.alatfal.extra.FROM_URI");
				deleteCachedFile(url);
			}
		} // else Ignore
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		return true; // Make bind work so it can be re-binded
	}

	// Download the file from the given URL without overwriting
	public final boolean download(String url) {
		return startDownload(url, false, false, null  );
	}

	// Deletes the cached file downloaded from the specified URL and broadcasts the result
	public final boolean deleteCachedFile(String url)
	{
		boolean file_cachingServiceRunning = cache != null;
		boolean file_fromUrlNotEmpty = url != null && url.length() > 0;
		boolean file_fromUrlValid = file_cachingServiceRunning && file_fromUrlNotEmpty;
		// If caching service running
		if (file_fromUrlValid) {
			boolean file_isFileDownloadedFromUrl = cache.isDownloaded(url);
			if (file_isFileDownloadedFromUrl) {
				String path_of_file = cache.getPath(url);
				if ( path_of_file != null && path_of_file.length() > 0 ) {
					File file_audioFile = new File(path_of_file);
					if (file_audioFile.exists()) { // If file exists
						// Remove the file and delete it
						new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

							@Override
							public final void onResult(boolean success)
							{
								if (success) {
									cache.setComplete(url, false);
									cache.setStatus(url, CacheItem.CacheState.READY);
									broadcastDeleted(url, path_of_file);
								} else {
									broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path_of_file));
								}
							}
						}).execute(path_of_file);
					} else {
						// Just clear file completion status and continue
						cache.setComplete(url, false);
						cache.setStatus(url, CacheItem.CacheState.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	// Returns the cacheItem for the given URL
	public final CacheItem getCacheItem(String url)
	{
		return this.cache != null ? this.cache.getItem(url) : CacheItem.empty();
	}

	// Return whether the cache has an item for the given URL
	public final boolean hasItem(String url)
	{
		return this.cache != null ? this.cache.has(url) : false;
	}

	// Return whether the cache has a downloaded file for the given URL
	public final boolean isItemDownloaded(String url)
	{
		return this.cache != null ? this.cache.isDownloaded(url) : false;
	}

	// Return the path to the file associated with the given URL (empty string if not found)
	public final String getItemPath(String url)
	{
		return this.cache != null ? this.cache.getPath(url) : "";
	}

	// Return the path to the incomplete download file for the given URL (empty if none)
	public final String getItemTempPath(String url)
	{
		return this.cache != null ? this.cache.getTempPath(url) : "";
	}

	final void broadcastLoaded(String file_cacheToSelect)
	{
		Intent intent = new Intent();
		intent.setAction("com.dalvevo.alatfal.AudioCache.broadcast.LOADED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.dalvevo.alatfal.extra.FILENAME", file_cacheToSelect);
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastCancelled(String file_cacheToSelect)
	{
		Intent intent = new Intent();
		intent.setAction("com.dalvevo.alatfal.AudioCache.broadcast.CANCELLED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.dalvevo.alatfal.extra.FILENAME", file_cacheToSelect);
		broadcaster.sendBroadcast(intent);
	}

	// Start a background saver with an action to save the specified cache to disk

	private void startSaver(String cacheToSave, AudioCacheMap mapToSave)
	{
		boolean file_isFileNameNotEmpty = cacheToSave != null && cacheToSave.length() > 0;
		boolean file_isCacheMapValid = mapToSave != null;
		boolean file_isFileNameNew = cacheToSave != null && !cacheToSave.equals(savingFilename);
		// If cache to save defined and cache set
		boolean file_canProceedWithSave =
				file_isFileNameNotEmpty && file_isCacheMapValid && file_isFileNameNew;
		if (file_canProceedWithSave) {
			// Append new intent for processing
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCache(cacheToSave, mapToSave); // Ensure it remains in the registry
			intent.putExtra("com.dalvevo.alatfal.extra.FILENAME", cacheToSave);
			savingFilename = cacheToSave;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	// Register a cache map under a filename, or remove it when the map is null
	public static void registerCache(String filename, AudioCacheMap map) {
		boolean file_isValidFileNameSpecified = filename != null && filename.length() > 0;
		// If file name specified
		if (file_isValidFileNameSpecified) {

			boolean file_isCacheRegistryInitialized = cacheRegistry != null;
			if (!file_isCacheRegistryInitialized) {
				cacheRegistry = new ConcurrentHashMap<>();
			}
			if (cacheRegistry != null) {
				if (map != null) {
					cacheRegistry.put(filename, map);
				} else {
					cacheRegistry.remove(filename);
				}
			}
		}
	}

	// Get a reference to the specified pre-loaded cache map, or return null
	public static AudioCacheMap getCache(String filename) {
		boolean file_isValidFileNameSpecified = filename != null && filename.length() > 0;
		boolean file_isCacheRegistered = cacheRegistry != null;
		return file_isValidFileNameSpecified && file_isCacheRegistered ? cacheRegistry.get(filename) : null;
	}

	static boolean isMarkedNotFound(Context context, String filename)
	{
		boolean file_isValidFileNameSpecified = filename.length() > 0;
		// If file name is specified
		if (file_isValidFileNameSpecified) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				String key = "notfound_".concat(String.valueOf(filename));
				return prefs.getBoolean(key, false);
			}
		}
		return false;
	}

	// Mark a cache file as not found
	private static void markNotFound(Context context, String filename)
	{
		boolean file_isValidFileNameSpecified = filename != null && filename.length() > 0;
		// If file name specified
		if (file_isValidFileNameSpecified) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_".concat(String.valueOf(filename)), true);

					// Save file
					editor.apply();
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override // BroadcastReceiver
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalvevo.alatfal.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String file_fileToLoad = intent.getStringExtra("com.dalvevo.alatfal.extra.FILENAME");
				boolean file_isFileValid = file_fileToLoad != null && file_fileToLoad.length() > 0;
				if (file_isFileValid) {
					// Check whether this load is only to merge into the current cache and delete
					boolean file_mergeAndDelete = intent.getBooleanExtra("com.dalvevo.alatfal.extra.MERGE_AND_DELETE", false);
					if (file_mergeAndDelete) {
						boolean mergedAndDeleted = mergeAndDelete(file_fileToLoad);
						if (mergedAndDeleted) {
							updateLastChange();
							broadcastLoaded(file_fileToLoad);
						}
					} else {  // If not just doing merge_and_delete to a previous map
						boolean isLoadedFileTheCurrentCache = file_fileToLoad.equals(currentFilename);
						if (isLoadedFileTheCurrentCache) {
							selectCache(file_fileToLoad, true);
							boolean isNewFileTheOneInQueue = file_fileToLoad.equals(queuedFilename);
							if (isNewFileTheOneInQueue) { // If the loaded map was queued
								queuedFilename = ""; // Reset since file no longer busy loading
							}
							updateLastChange();
							broadcastLoaded(file_fileToLoad);
							loadingFilename = ""; // Not loading anymore
						}
					}
				}
			} else if ("com.dalvevo.alatfal.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String file_fileToLoad = intent.getStringExtra("com.dalvevo.alatfal.extra.FILENAME");
				boolean file_isFileNameToLoadValid = file_fileToLoad != null;
				// Ignore this notification just in case already moved to loading a different cache map
				boolean file_isFileLoading = file_isFileNameToLoadValid && file_fileToLoad.equals(loadingFilename);
				boolean file_canBroadcastCancellation = file_isFileNameToLoadValid && file_isFileLoading;
				if (file_canBroadcastCancellation) {
					broadcastCancelled(file_fileToLoad);
					loadingFilename = "";
				}
			} else if ("com.dalvevo.alatfal.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileToLoad = intent.getStringExtra("com.dalvevo.alatfal.extra.FILENAME");
				boolean merge_and_delete = intent.getBooleanExtra("com.dalvevo.alatfal.extra.MERGE_AND_DELETE", false);
				if (merge_and_delete) { // If the load was only to merge and delete
					// Remember that this cache file no longer exists
					markNotFound(AudioCacheService.this, fileToLoad);
				} else {
					boolean file_isFileNameToLoadValid = fileToLoad != null; // If a filename was given
					// Ignore this notification just in case already moved to loading a different cache map
					boolean file_isFileLoading = file_isFileNameToLoadValid && fileToLoad.equals(loadingFilename);
					boolean file_canBroadcastError = file_isFileNameToLoadValid && file_isFileLoading;
					if (file_canBroadcastError) {
						broadcastError();
						loadingFilename = ""; // Not loading anymore
					}
				}
			} else if ("com.dalvevo.alatfal.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileToLoad = intent.getStringExtra("com.dalvevo.alatfal.extra.FILENAME");
				boolean merge_and_delete = intent.getBooleanExtra("com.dalvevo.alatfal.extra.MERGE_AND_DELETE", false);
				if (!merge_and_delete) {
					// If a filename was given
					boolean file_isFileNameToLoadValid = fileToLoad != null;
					// Ignore this notification just in case already moved to loading a different cache map
					boolean file_isFileLoading = file_isFileNameToLoadValid && fileToLoad.equals(loadingFilename);
					boolean file_canBroadcastError = file_isFileNameToLoadValid && file_isFileLoading;
					if (file_canBroadcastError) {
						broadcastError();
						loadingFilename = ""; // Not loading anymore
					}
				}
			}
		}
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override // BroadcastReceiver
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.dalvevo.alatfal.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileSaved = intent.getStringExtra("com.dalvevo.alatfal.extra.FILENAME");
				// If file saved is a cache known by this service
				boolean file_isValidFileSaved = fileSaved != null;
				boolean file_isFileSavedPending = file_isValidFileSaved && fileSaved.equals(savingFilename);
				boolean file_isSavedFileMappedToCacheInMemory = file_isValidFileSaved && file_isFileSavedPending;
				if (file_isSavedFileMappedToCacheInMemory) {
					updateLastSave();
					// Broadcast save
					Intent saved_intent = new Intent();
					saved_intent.setAction("com.dalvevo.alatfal.AudioCache.broadcast.SAVED");
					saved_intent.addCategory("android.intent.category.DEFAULT");
					saved_intent.putExtra("com.dalvevo.alatfal.extra.FILENAME", fileSaved);
					broadcaster.sendBroadcast(saved_intent);
					savingFilename = "";

					// Load a cache queued while saving
					boolean isQueuedFileValid = queuedFilename != null && queuedFilename.length() > 0;
					if (isQueuedFileValid) {

						loadCache(queuedFilename);
						queuedFilename = ""; // No longer waiting
					}
				}
			} else if ("com.dalvevo.alatfal.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileSaving = intent.getStringExtra("com.dalvevo.alatfal.extra.FILENAME");
				boolean file_isValidFileSaving = fileSaving != null;
				// Ignore this notification just in case already moved to saving a different cache map
				boolean file_isFileSaving = file_isValidFileSaving && fileSaving.equals(savingFilename);
				boolean file_isSavedFileMappedToCacheInMemory = file_isValidFileSaving && file_isFileSaving;
				if (file_isSavedFileMappedToCacheInMemory) {

					// Notify listeners
					broadcastCancelled(fileSaving);
					savingFilename = "";

					// Load a cache queued while saving
					boolean isQueueFileValid = queuedFilename != null && queuedFilename.length() > 0;
					if (isQueueFileValid) {

						loadCache(queuedFilename);
						queuedFilename = ""; // No longer waiting
					}
				}
			} else if ("com.dalvevo.alatfal.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileSaving = intent.getStringExtra("com.dalvevo.alatfal.extra.FILENAME");
				boolean file_isValidFileSaving = fileSaving != null;
				boolean file_isFileSaving = file_isValidFileSaving && fileSaving.equals(savingFilename);
				boolean file_isSavingFileValid = file_isValidFileSaving && file_isFileSaving;
				// If file saved is a cache known by this service
				if (file_isSavingFileValid) {
					// Notify listeners
					broadcastError();
					savingFilename = "";

					// Load a cache queued while saving
					boolean isQueueFileValid = queuedFilename != null && queuedFilename.length() > 0;
					if (isQueueFileValid) {

						loadCache(queuedFilename);
						queuedFilename = ""; // No longer waiting
					}
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String audio_cache_filename = intent
					.getStringExtra("com.dalvevo.alatfal.extra.AUDIO_CACHE_FILENAME");
			boolean file_isCacheCurrent =
					audio_cache_filename != null && audio_cache_filename.equals(currentFilename);
			if ("com.dalvevo.alatfal.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				// The FileDownload intent provides the url_link of file being downloaded
				String url = intent.getStringExtra("com.dalvevo.alatfal.extra.FROM_URI");
				boolean file_isUrlValid = url != null && url.length() > 0;
				// If download from URL - still processing it or nothing to do when mapping isn't there
				if (file_isUrlValid && (file_isCacheCurrent || cache.has(url))) {
					String path_of_downloaded = intent.getStringExtra("com.dalvevo.alatfal.extra.TO_PATH");
					cache.setStatus(url, CacheItem.CacheState.DOWNLOADING);
					trackPendingDownload(url);

					// Notify listeners of the download start
					Intent broadcastDownloadingIntent = new Intent();
					broadcastDownloadingIntent.setAction("com.dalvevo.alatfal.AudioCache.broadcast.DOWNLOADING");
					broadcastDownloadingIntent.addCategory("android.intent.category.DEFAULT");
					broadcastDownloadingIntent.putExtra("com.dalvevo.alatfal.extra.FROM_URI", url);
					broadcastDownloadingIntent.putExtra("com.dalvevo.alatfal.extra.TO_PATH", path_of_downloaded);
					broadcaster.sendBroadcast(broadcastDownloadingIntent);
				}
			}
			if ("com.dalvevo.alatfal.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String url = intent.getStringExtra("com.dalvevo.alatfal.extra.FROM_URI");
				// If download from URL known to be in progress
				boolean file_isUrlValid = url != null && url.length() > 0;
				if (file_isUrlValid) {
					if (file_isCacheCurrent || cache.has(url)) {

						String path_of_downloaded = intent.getStringExtra("com.dalvevo.alatfal.extra.TO_PATH");
						cache.setComplete(url, true);
						cache.setStatus(url, CacheItem.CacheState.DOWNLOADED);

						boolean file_autoplay =
								intent.getBooleanExtra("com.dalvevo.alatfal.extra.AUTOPLAY", false);
						if (file_autoplay) {
							// If autoplay is required (File ready on disk, so play it), send the intent to have it executed
							PendingIntent autoplay_intent =
									intent.getParcelableExtra("com.dalvevo.alatfal.extra.AUTOPLAY_INTENT");
							if (autoplay_intent != null) { // If intent is provided
								try {
									autoplay_intent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						final boolean isPendingDownload = isPendingDownload(url);

						boolean file_hasActiveDownload = file_isCacheCurrent || isPendingDownload;
						removePendingDownload(url);

						// Notify listeners of the completed download
						broadcastDownloaded(url, path_of_downloaded);
						if (file_hasActiveDownload) {
							onDownloadFinished();
						}
					}
					// Let the updater service record the download in the cache it belongs to
					if (!file_isCacheCurrent) {
						String path_of_file_finished_downloading =
								intent.getStringExtra("com.dalvevo.alatfal.extra.TO_PATH");
						startUpdater(audio_cache_filename, url, path_of_file_finished_downloading,
								intent);
					}
				}
			}
			if ("com.dalvevo.alatfal.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// If downloading current cache or one already mapped
				String url = intent.getStringExtra("com.dalvevo.alatfal.extra.FROM_URI");
				boolean file_isUrlValid =
						url != null && url.length() > 0;
				boolean file_isCacheInMemoryOrCurrentlyDownloading =
						file_isUrlValid && (file_isCacheCurrent || cache.has(url));
				boolean file_isDownloadInProgress =
						file_isUrlValid && file_isCacheInMemoryOrCurrentlyDownloading;
				if (file_isDownloadInProgress) {

					long file_progressBytes =
							intent.getLongExtra("com.dalvevo.alatfal.extra.PROGRESS_BYTES", 0L);
					long file_totalBytes =
							intent.getLongExtra("com.dalvevo.alatfal.extra.TOTAL_BYTES", 0L);
					String path_of_downloaded = intent.getStringExtra("com.dalvevo.alatfal.extra.TO_PATH");

					String file_downloadedFileName = "";
					boolean file_isDownloadedFileNameValid = path_of_downloaded != null;
					if (file_isDownloadedFileNameValid) {
						file_downloadedFileName = AudioCacheService.extractFileName(path_of_downloaded);
					}
					Notification notification =
							getNotificationBuilder().setContentText(file_downloadedFileName).setProgress(
										(int) file_totalBytes, (int) file_progressBytes, false
							)
							.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			if ("com.dalvevo.alatfal.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.dalvevo.alatfal.extra.FROM_URI");
				boolean file_isUrlValid = url != null && url.length() > 0;
				if (file_isUrlValid) {
					boolean file_isCacheInMemoryOrCurrentlyDownloading = file_isCacheCurrent || cache.has(url);
					if (file_isCacheInMemoryOrCurrentlyDownloading) {
						cache.setStatus(url, CacheItem.CacheState.CANCELLED);
						// If interested in download
						boolean file_isActiveDownload = file_isCacheCurrent || isPendingDownload(url);
						if (file_isActiveDownload) {
							removePendingDownload(url);
							onDownloadFinished();
						}
					}
				}
			}
			if ("com.dalvevo.alatfal.FileDownloader.broadcast.ERROR".equals(action)) {

				String url = intent.getStringExtra("com.dalvevo.alatfal.extra.FROM_URI");
				boolean file_isUrlValid = url != null && url.length() > 0;
				if (file_isUrlValid) {
					boolean file_isDownloadMapped = file_isCacheCurrent || cache.has(url);
					if (file_isDownloadMapped) {

						// Mark the item as failed, then broadcast the error
						cache.setStatus(url, CacheItem.CacheState.ERROR);
						String file_throwableMessageExtra = intent.getStringExtra("com.dalvevo.alatfal.extra.ERROR_MESSAGE");
						boolean file_isThrowableMessageValid = file_throwableMessageExtra != null
								&& file_throwableMessageExtra.length() > 0;
						if (file_isThrowableMessageValid) {
							broadcastErrorMessage(url, file_throwableMessageExtra);
						}
						else {
							broadcastError();
						}

						boolean file_isDownloadPending = file_isCacheCurrent || isPendingDownload(url);
						if (file_isDownloadPending) {
							removePendingDownload(url);
							onDownloadFinished();
						}
					}
				}
			}
		}
	}

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.dalvevo.alatfal.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String file_already_downloaded = intent.getStringExtra("com.dalvevo.alatfal.extra.KEY");
				boolean file_isValidFileDownloaded = file_already_downloaded != null && file_already_downloaded.length() > 0;
				if (file_isValidFileDownloaded) {
					String path_of_downloaded = intent.getStringExtra("com.dalvevo.alatfal.extra.PATH");
					if (intent.getBooleanExtra("com.dalvevo.alatfal.extra.AUTOPLAY", false)) {
						PendingIntent autoplay_intent =
								intent.getParcelableExtra("com.dalvevo.alatfal.extra.AUTOPLAY_INTENT");
						if (autoplay_intent != null) {
							try {
								autoplay_intent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					if (AudioCacheService.this.isPendingDownload(file_already_downloaded)) {
						AudioCacheService.this.removePendingDownload(file_already_downloaded);
						AudioCacheService.this.broadcastDownloaded(file_already_downloaded, path_of_downloaded);
						AudioCacheService.this.onDownloadFinished();
					} else {
						AudioCacheService.this.broadcastDownloaded(file_already_downloaded, path_of_downloaded);
					}
				}
				return;
			}
			if ("com.dalvevo.alatfal.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String file_already_downloaded = intent.getStringExtra("com.dalvevo.alatfal.extra.KEY");
				boolean file_isValidFileDownloaded = file_already_downloaded != null && file_already_downloaded.length() > 0;
				if (file_isValidFileDownloaded && AudioCacheService.this.isPendingDownload(file_already_downloaded)) {
					AudioCacheService.this.removePendingDownload(file_already_downloaded);
					AudioCacheService.this.onDownloadFinished();
				}
				return;
			}
			if ("com.dalvevo.alatfal.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String file_already_downloaded = intent.getStringExtra("com.dalvevo.alatfal.extra.KEY");
				boolean file_isValidFileDownloaded = file_already_downloaded != null && file_already_downloaded.length() > 0;
				if (file_isValidFileDownloaded && AudioCacheService.this.isPendingDownload(file_already_downloaded)) {
					AudioCacheService.this.removePendingDownload(file_already_downloaded);
					AudioCacheService.this.onDownloadFinished();
				}
			}
		}
	}
}
