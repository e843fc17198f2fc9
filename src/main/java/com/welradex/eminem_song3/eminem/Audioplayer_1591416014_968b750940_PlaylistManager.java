/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, choosing the work by the intent action, and reports each outcome as a local broadcast
 * whose action begins with ACTIONS_PREFIX. A load reads a stored playlist and passes it to
 * AudioService. An expand builds a full playlist from the static currentPlaylist and from
 * string-array resources named in the intent, and can save it afterwards. A save writes the static
 * currentPlaylist to a file. Each status change goes through updateStatus, which sets the volatile
 * field and also persists the status so other components can poll it with readStatus and the is...
 * helpers, while a CANCEL intent is caught in onStartCommand so it can reach work already running.
 */
package com.welradex.eminem_song3.eminem;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1591416014_968b750940_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance and is shared with the static getter and
	 * setter; EXPAND and SAVE read it, and a successful LOAD or EXPAND replaces it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written on the worker thread by updateStatus and read by onDestroy on the main thread, hence
	 * volatile; broadcastError and the not-loaded broadcast copy its name into their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds the loader of the load or save in progress; onStartCommand and onDestroy set its state
	 * to CANCELLED from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStorage;

	/**
	 * Holds the expander of the current EXPAND request so onStartCommand and onDestroy can cancel
	 * it from the main thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set only by a CANCEL intent and never reset, so once it is set, every later LOAD and EXPAND
	 * handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	/**
	 * Each action is this prefix plus a suffix, e.g. ACTIONS_PREFIX + "action.LOAD", and receivers
	 * must match the whole string.
	 */
	private static final String ACTIONS_PREFIX = "com.welradex.eminem_song3.eminem.Audioplayer_1591416014_968b750940.PlaylistManager.";

	/**
	 * Extra keys use their own prefix, which differs from ACTIONS_PREFIX, so a key reads
	 * EXTRAS_PREFIX + "extra.FILENAME".
	 */
	private static final String EXTRAS_PREFIX = "com.welradex.eminem_song3.eminem.PlaylistManager.";

	/**
	 * Name of the SharedPreferences file in which persistStatus stores the status under the key
	 * "STATUS".
	 */
	private static final String PREFERENCES_NAME = "com.welradex.eminem_song3.eminem.Audioplayer_1591416014_968b750940.PlaylistManager";


	public Audioplayer_1591416014_968b750940_PlaylistManager() {
		// The name passed to IntentService labels its worker thread.
		super("Audioplayer_1591416014_968b750940_PlaylistManager");
	}


	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTIONS_PREFIX + "action.LOAD", null, context, Audioplayer_1591416014_968b750940_PlaylistManager.class);
		intent.putExtra(EXTRAS_PREFIX + "extra.FILENAME", fileName);
		// A maximum age of 0 makes loadPlaylist skip the age check; if the extra were missing,
		// onHandleIntent would fall back to one day.
		intent.putExtra(EXTRAS_PREFIX + "extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}


	/**
	 * Returns the loaded playlist, or null when the file is missing, the load fails or is
	 * cancelled, or the saved copy is too old. The new loader is stored in playlistStorage before
	 * load runs so that onStartCommand or onDestroy can cancel it mid-load.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistStorage = new Playlist.PlaylistLoader();
		
		if (playlistStorage == null) return null;

		try {
			// The time is taken before loading, so the load's own duration does not add to the
			// computed age.
			long now = System.currentTimeMillis();
			playlistStorage.load(this, fileName);

			// A failure records ERROR_LOADING, but a cancellation leaves LOADING in place for
			// onHandleIntent to replace with CANCELLED_LOADING.
			if (playlistStorage.hasFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
			if (playlistStorage.isCancelled() || playlistStorage.hasFailed()) return null;

			long savedAt = playlistStorage.lastModified;

			long age = now - savedAt;

			// Example: with maxAgeMillisecs 86400000 and a file saved two days ago, age is
			// 172800000, so STALE is set and null is returned; a negative age (saved time later
			// than now) is stale as well, and a maximum of 0 disables the check.
			if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
				updateStatus(PlaylistStatus.STALE);
			} 
			else
			{
				playlist = playlistStorage.toPlaylist(this);
				updateStatus(PlaylistStatus.FRESH);
				// AudioService receives the playlist here, before onHandleIntent sends
				// PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			}
		}
		catch (FileNotFoundException e) {
			// A missing file gets its own status so receivers can tell it apart from other I/O
			// errors; null is returned in both cases.
			updateStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		} 

		return playlist;
	}


	/**
	 * Returns the current status of the PlaylistManager.
	 * @param context The context used for retrieving the status.
	 * @return The current status of the PlaylistManager.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the file that persistStatus writes, so any context can query the last status even
		// after this service instance is gone.
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				// Enum.valueOf throws IllegalArgumentException if the stored text is not the name
				// of a PlaylistStatus constant.
				status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}


	/**
	 * Returns the prefix for all intent actions used by the PlaylistManager.
	 * @return The prefix for all intent actions used by the PlaylistManager.
	 */
	public static String getActionPrefix() {
		return ACTIONS_PREFIX;
	}


	static void setCurrentPlaylist(Playlist p) {
		// Replaces the playlist that a later EXPAND or SAVE request will use.
		currentPlaylist = p;
	}

	
	private void savePlaylist(Playlist p, String fileName) {
		// A null playlist, or a null or empty file name, ends at once with ERROR_SAVING and an
		// error broadcast, which carries the file name only when it is not null.
		if (p == null || fileName == null || "".equals(fileName)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		updateStatus(PlaylistStatus.SAVING);
		// The saving loader stays in playlistStorage; onDestroy leaves it running while the status
		// is SAVING.
		playlistStorage = new Playlist.PlaylistLoader(p);
		if (playlistStorage == null) return;

		try {
			playlistStorage.save(this, fileName);
			updateStatus(PlaylistStatus.SAVED);
			// The broadcast goes out only after SAVED has been committed, so receivers that call
			// readStatus see the new value.
			broadcastPlaylistSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}


	/**
	 * This is the single path for status changes, and it must run before broadcastError, which
	 * reads the field to fill the STATUS extra.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}


	private void broadcastPlaylistSaved(String fileName) {
		Intent result = new Intent();
		result.setAction(ACTIONS_PREFIX + "broadcast.PLAYLIST_SAVED");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRAS_PREFIX + "extra.FILENAME", fileName);
		// Sent through the LocalBroadcastManager from onCreate, so only receivers registered in
		// this app process get it.
		broadcaster.sendBroadcast(result);
	}


	/**
	 * Saves a PlaylistStatus to the application's SharedPreferences.
	 * @param key The key for storage and retrieval of the PlaylistStatus in 
	 *        the SharedPreferences.
	 * @param status The PlaylistStatus to be stored in the SharedPreferences.
	 */
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows it.
				editor.commit();
			}
		}
	}


	/**
	 * Receivers tell error kinds apart by the STATUS extra, which holds the status set just before
	 * the call; the file name and playlist id are added only when they are known.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent result = new Intent();
		result.setAction(ACTIONS_PREFIX + "broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRAS_PREFIX + "extra.STATUS", status.name());
		if (fileName != null) result.putExtra(EXTRAS_PREFIX + "extra.FILENAME", fileName);
		if (playlistId != null) result.putExtra(EXTRAS_PREFIX + "extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(result);
	}


	/**
	 * Returns the current playlist. 
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * Returns whether the PlaylistManager is currently expanding a playlist.
	 * @param context The context used for retrieving the PlaylistManager status.
	 * @return True if the PlaylistManager is currently expanding a playlist;
	 *         false otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}


	/**
	 * Returns whether the PlaylistManager is currently loading or expanding a 
	 * playlist.
	 * @param context The context used for retrieving the PlaylistManager 
	 *        status.
	 * @return True if the PlaylistManager is currently loading or expanding a
	 *         playlist; false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// Both checks read the persisted status, which is the last value any instance wrote.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	/**
	 * Returns whether the PlaylistManager is currently saving or expanding a 
	 * playlist.
	 * @param context The context used for retrieving the PlaylistManager 
	 *        status.
	 * @return True if the PlaylistManager is currently saving or expanding a 
	 *         playlist; false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// This must be set before onHandleIntent runs, because every result goes through this
		// broadcaster.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a running load is marked CANCELLED so that
		// onHandleIntent reports it.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStorage != null && (playlistStorage.isLoading() || playlistStorage.isSaving())) playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// An expander that is started or running is cancelled; the EXPAND handler then checks
		// isCancelled and reports CANCELLED_EXPANDING.
		if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning())) playlistExpander.cancel();
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;

		final String action = intent.getAction();

		if ((ACTIONS_PREFIX + "action.LOAD").equals(action)) {
			// LOADING is persisted before the file name is checked, so isLoadingOrExpanding is
			// true for the whole request.
			updateStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRAS_PREFIX + "extra.FILENAME");
			// The one-day default applies only when the extra is absent, and createLoadIntent
			// always supplies 0.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRAS_PREFIX + "extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			if (fileName == null || "".equals(fileName)) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			} else {
				Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
				// Cancellation takes priority over a result: even a fully loaded playlist is
				// dropped here and CANCELLED_LOADING is broadcast.
				if (cancelled || playlistStorage != null && playlistStorage.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if (loadedPlaylist != null) {
					Intent result = new Intent();

					result.setAction(ACTIONS_PREFIX + "broadcast.PLAYLIST_LOADED");
					result.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist changes only on success, so a failed load keeps the previous
					// one.
					currentPlaylist = loadedPlaylist;
					result.putExtra(EXTRAS_PREFIX + "extra.FILENAME", fileName);
					result.putExtra(EXTRAS_PREFIX + "extra.PLAYLIST_ID", loadedPlaylist.id);
					broadcaster.sendBroadcast(result);
				} else {
					Intent result = new Intent();
					result.setAction(ACTIONS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
					result.addCategory(Intent.CATEGORY_DEFAULT);
					// Here the STATUS extra gives the reason for the null result: NOT_FOUND, STALE
					// or ERROR_LOADING.
					result.putExtra(EXTRAS_PREFIX + "extra.STATUS", status.name());
					result.putExtra(EXTRAS_PREFIX + "extra.FILENAME", fileName);
					broadcaster.sendBroadcast(result);
				}
			}
		} else if ((ACTIONS_PREFIX + "action.EXPAND").equals(action)) {
			updateStatus(PlaylistStatus.EXPANDING);
			Playlist stubPlaylist = currentPlaylist;
			if (stubPlaylist == null) {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				String stubPlaylistId = stubPlaylist.id;
				Playlist expandedPlaylist = null;
				// Missing ids default to 0, and getStringArray throws Resources.NotFoundException
				// for an id that does not exist, so callers have to supply all four arrays.
				int filesResId = intent.getIntExtra(EXTRAS_PREFIX + "extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra(EXTRAS_PREFIX + "extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra(EXTRAS_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra(EXTRAS_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
				String fileName = intent.getStringExtra(EXTRAS_PREFIX + "extra.FILENAME");
				// Only an empty name blocks saving here; a null name still lets savePlaylist run,
				// and it then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRAS_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);
				
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, stubPlaylist.id);
					return;
				} else if (stubPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander is published to the field before the tracks are added, so a
						// CANCEL that arrives during the build can reach it.
						playlistExpander = new Playlist.PlaylistExpander(stubPlaylist.id, stubPlaylist.title);
						if (playlistExpander != null) {
							final String[] locations = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							playlistExpander.description = stubPlaylist.description;
							playlistExpander.author = stubPlaylist.author;
							playlistExpander.artwork = stubPlaylist.artwork;
							playlistExpander.genre = stubPlaylist.genre;
							expandedPlaylist = playlistExpander.addTracks(locations, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked after the build, so a cancel during addTracks or build discards even a
				// finished playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, stubPlaylistId);
				} else if (expandedPlaylist != null) {
					// EXPANDED is set and AudioService is told before the broadcast; when a save
					// follows, the status moves on to SAVED or ERROR_SAVING and a second broadcast
					// is sent.
					updateStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					Intent result = new Intent();
					result.setAction(ACTIONS_PREFIX + "broadcast.PLAYLIST_EXPANDED");
					result.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the stub, so a later SAVE writes the full
					// one.
					currentPlaylist = expandedPlaylist;
					result.putExtra(EXTRAS_PREFIX + "extra.PLAYLIST_ID", expandedPlaylist.id);
					broadcaster.sendBroadcast(result);
					
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, fileName);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, stubPlaylistId);
				}
			}
		} else if ((ACTIONS_PREFIX + "action.SAVE").equals(action)) {
			updateStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds at that moment; a null playlist leads to
			// ERROR_SAVING.
			savePlaylist(Audioplayer_1591416014_968b750940_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRAS_PREFIX + "extra.FILENAME"));
		} else if ((ACTIONS_PREFIX + "action.CANCEL").equals(action)) {
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each intent arrives, whereas onHandleIntent
		// works through a queue, so handling CANCEL here reaches the request that is running now.
		if (intent != null && (ACTIONS_PREFIX + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (playlistStorage != null) playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null) playlistExpander.cancel();
			stopSelf();
		}

		// The CANCEL intent still goes to the queue, where onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
