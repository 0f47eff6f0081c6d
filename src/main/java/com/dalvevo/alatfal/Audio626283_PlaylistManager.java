package com.dalvevo.alatfal;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dalvevo.alatfal.Playlist.PlaylistExpander;
import com.dalvevo.alatfal.Playlist.PlaylistLoader;
import com.dalvevo.alatfal.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An <code>{@link IntentService}</code> subclass for handling operations related
 * to playlists asynchronously.
 * <p>
 * Operations can be requested using <code>Intent</code>s. The requested operation
 * will be performed in the background and the result (if any) will be broadcasted
 * using <code>{@link LocalBroadcastManager}</code>.
 * </p>
 * <p>
 * {@link #ACTION_LOAD LOAD} requests loading of a playlist and returns the result
 * through the <code>PLAYLIST_LOADED</code> and <code>PLAYLIST_NOT_LOADED</code>
 * broadcasts depending on the status. A playlist that is not older than the
 * {@link #EXTRA_MAX_AGE_MILLISECS MAX_AGE_MILLISECS} extra is considered fresh,
 * an older one is reported as stale (a max age of zero or less accepts any age).
 * The status of the last operation can be requested by calling
 * {@link #readStatus(ContextWrapper)}.
 * </p>
 * <p>
 * The loaded playlist is stored in memory and can be requested using
 * {@link #getLoadedPlaylist()}. {@link #ACTION_SAVE SAVE} saves it to the
 * local filesystem using the specified filename.
 * </p>
 * <p>
 * If {@link #EXTRA_SAVE_AFTER_EXPANDING SAVE_AFTER_EXPANDING} is set to true for an
 * {@link #ACTION_EXPAND EXPAND} the expanded playlist will be saved to the
 * {@link #EXTRA_FILENAME FILENAME} passed along.
 * </p>
 * <p>
 * {@link #ACTION_CANCEL CANCEL} cancels a running load or expand operation.
 * </p>
 * <p>
 * Every operation updates the status stored in the
 * {@link android.content.SharedPreferences} named {@link #FILENAME}.
 * </p>
 */
public class Audio626283_PlaylistManager extends IntentService
{

// Constants:
	/**
	 * <code>{@link Intent} action</code> to load a playlist. This requires the
	 * {@link #EXTRA_FILENAME} extra and optionally takes the
	 * {@link #EXTRA_MAX_AGE_MILLISECS} extra.
	 */
	public static final String ACTION_LOAD = "com.dalvevo.alatfal.Audio626283.PlaylistManager.action.LOAD";

	/**
	 * <code>{@link Intent} action</code> to expand the currently loaded playlist and
	 * optionally save this playlist to the local filesystem. This requires the
	 * resource id extras and optionally takes the {@link #EXTRA_FILENAME} and
	 * {@link #EXTRA_SAVE_AFTER_EXPANDING} extras.
	 */
	public static final String ACTION_EXPAND = "com.dalvevo.alatfal.Audio626283.PlaylistManager.action.EXPAND";

	/**
	 * <code>{@link Intent} action</code> to save the currently loaded playlist
	 * to the local filesystem. This requires the
	 * {@link #EXTRA_FILENAME} extra to be in the <code>Intent</code>.
	 */
	public static final String ACTION_SAVE = "com.dalvevo.alatfal.Audio626283.PlaylistManager.action.SAVE";

	/**
	 * <code>{@link Intent} action</code> to cancel the currently loading or
	 * expanding operation.
	 */
	public static final String ACTION_CANCEL = "com.dalvevo.alatfal.Audio626283.PlaylistManager.action.CANCEL";
	/**
	 * The file name of the {@link android.content.SharedPreferences}
	 * object used by this class.
	 */
	public static final String FILENAME = "com.dalvevo.alatfal.Audio626283.PlaylistManager";
	/**
	 * The key of the <code>filename</code> extra.
	 */
	public static final String EXTRA_FILENAME = "com.dalvevo.alatfal.PlaylistManager.extra.FILENAME";
	/**
	 * The key of the <code>max age</code> extra, in milliseconds.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvevo.alatfal.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * The key of the <code>status</code> extra of a broadcast.
	 */
	public static final String EXTRA_STATUS = "com.dalvevo.alatfal.PlaylistManager.extra.STATUS";
	/**
	 * The key of the <code>playlist id</code> extra of a broadcast.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.dalvevo.alatfal.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * The key of the <code>files_res_id</code> extra.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.dalvevo.alatfal.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * The key of the <code>titles_res_id</code> extra.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.dalvevo.alatfal.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * The key of the <code>descriptions_res_id</code> extra.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvevo.alatfal.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * The key of the <code>track_types_res_id</code> extra.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvevo.alatfal.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * The key of the boolean extra telling whether to save the playlist
	 * after expanding it.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvevo.alatfal.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

// Static members:
	private static Playlist		loadedPlaylist;

// Non-singleton members.
	private volatile PlaylistLoader		loader;
	private volatile PlaylistExpander	expander;

	private LocalBroadcastManager	broadcastManager;

	private volatile boolean			cancelled;

	private volatile PlaylistStatus		status;

	/**
	 * Returns a <code>{@link Intent}</code> to load the playlist stored in
	 * <code>filename</code> regardless of its age.
	 * @param	cw		The context to use.
	 * @param	filename	The name of a file. Relative to the private files
	 * directory of the current component.
	 * @return	A new <code>Intent</code> ready to be used to start this service
	 */
	static Intent createLoadIntent(Context cw, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, cw, Audio626283_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio626283_PlaylistManager() {
		super("Audio626283_PlaylistManager");

		status = PlaylistStatus.UNKNOWN;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) { Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				final long checkTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && loader.state != LoadState.FAILED) {
					final long fileAge = checkTime - loader.timestamp;
					if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
						playlist = new Playlist(loader, this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch(FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns the playlist status stored in preferences named {@link #FILENAME}
	 * @param	cw		An object that implements <code>ContextWrapper</code>
	 * @return	A <code>{@link PlaylistStatus}</code> indicating the status
	 * of the last playlist operation
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) { PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Returns the prefix of the actions handled by this class. This
	 * value equals <code>com.dalvevo.alatfal.Audio626283.PlaylistManager.</code>.
	 * @return	A class invariant <code>String</code> object
	 */
	public static String getPrefsName()
	{ return FILENAME + "."; }

	/**
	 * Sets the currently loaded playlist to be accessible
	 * from anywhere in the same application.
	 * @param	p	The playlist to load
	 */
	static void setLoadedPlaylist(Playlist p) {
		loadedPlaylist = p;
	}

	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			loader = new PlaylistLoader(p);
			if (loader == null) {
				return;
			} else {
				try {
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		putStatus("STATUS", (this.status = status));
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(FILENAME + ".broadcast.PLAYLIST_SAVED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(FILENAME + ".broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns the playlist stored in memory.
	 * @return	A <code>Playlist</code> object
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Reads the status of the current playlist operation
	 * and checks if the loaded playlist is being expanded.
	 * @param	cw	An object that implements <code>ContextWrapper</code>
	 * @return	{@code true} if the status is
	 * 			{@link PlaylistStatus#EXPANDING EXPANDING},
	 * 			{@code false} otherwise
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reads the status of the current playlist operation
	 * and checks if the playlist is being loaded <em>or</em> expanded.
	 * @param	cw	An object that implements <code>ContextWrapper</code>
	 * @return	{@code true} if the status is
	 * 			{@link PlaylistStatus#LOADING LOADING}
	 * 			{@code or }{@link PlaylistStatus#EXPANDING EXPANDING}, 
	 * 			{@code false} otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reads the status of the current playlist operation
	 * and checks if the playlist is being expanded <em>or</em> saved.
	 * @param	cw	An object that implements <code>ContextWrapper</code>
	 * @return	{@code true} if the status is
	 * 			{@link PlaylistStatus#SAVING SAVING}
	 * 			{@code or }{@link PlaylistStatus#EXPANDING EXPANDING}, 
	 * 			{@code false} otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
	// Cancel a pending or running load (a running save is left to finish)
	// and a pending or running expansion:
		if ((status != PlaylistStatus.SAVING) && loader != null)
			if (loader.state == LoadState.PENDING
					|| loader.state == LoadState.RUNNING)
				loader.state = LoadState.CANCELLED;

		if (expander != null)
			if (expander.state == PlaylistExpander.ExpandState.PENDING
					|| expander.state == PlaylistExpander.ExpandState.RUNNING)
				expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {

			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			// Defaults to one day:
			final long timeToLive = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, timeToLive);
			if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(FILENAME + ".broadcast.PLAYLIST_LOADED");
					broadcast.addCategory("android.intent.category.DEFAULT");

					loadedPlaylist	= playlist;

					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				return;
			} else {
				Intent broadcast = new Intent();
				broadcast.setAction(FILENAME + ".broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory("android.intent.category.DEFAULT");
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
		} else if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			final Playlist loaded = loadedPlaylist;
			if (loaded == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final String playlistId = loaded.id;

			final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
					titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
					descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
					track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			final boolean saveAfterExpanding = (!"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			Playlist loadedAndExpanded = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (loaded != null) {
				Resources res = getResources();
				if (res != null) {
				// Configure and expand playlist:
					expander = new PlaylistExpander(loaded.id, loaded.title);
					if (expander != null) {
					// Read resources from the XML values file:
						final String[] files = res.getStringArray(files_res_id),
								titles = res.getStringArray(titles_res_id),
								descriptions = res.getStringArray(descriptions_res_id),
								track_types = res.getStringArray(track_types_res_id);

						expander.description	= loaded.description;
						expander.language		= loaded.language;
						expander.version		= loaded.version;
						expander.author			= loaded.author;

						loadedAndExpanded = expander.expand(files, titles, descriptions, track_types).build();
					}
				}
			}
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (loadedAndExpanded != null) {
				setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(loadedAndExpanded);

				if (loadedAndExpanded != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(FILENAME + ".broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory("android.intent.category.DEFAULT");

					loadedPlaylist = loadedAndExpanded;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedAndExpanded.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				if (saveAfterExpanding) {
					savePlaylist(loadedAndExpanded, filename);
					return;
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			final Playlist loaded = loadedPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(loaded, filename);

		} else if (ACTION_CANCEL.equals(action)) {
		// Cancelling is handled in onStartCommand.
		}
	}

	/**
	 * Handles {@link #ACTION_CANCEL ACTION_CANCEL} right away, before any
	 * queued <code>Intent</code> is processed: a running load or expansion
	 * is cancelled and the service is stopped.
	 * @param	intent		The <code>Intent</code> that started the service
	 * @param	flags		Passed on to the superclass
	 * @param	startId		Passed on to the superclass
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null
				&& (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;

			if (loader != null)		loader.state = LoadState.CANCELLED;
			if (expander != null)	expander.cancel();

			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
