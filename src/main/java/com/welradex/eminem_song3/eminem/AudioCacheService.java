package com.welradex.eminem_song3.eminem;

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

/**
 * Central service of the audio cache.
 *
 * Files are downloaded through FileDownloader into the directory of the current AudioCacheMap.
 * Caches are persisted through AudioCacheSaver, loaded through AudioCacheLoader and updated through
 * AudioCacheUpdater. Status changes and results are sent as local broadcasts.
 *
 * Aside from the Intent-based API, the service also provides a Binder-based API through ServiceBinder.
 */

public class AudioCacheService extends Service implements CacheListener {
	/**
	 * The default size used for new caches.
	 */
	static int getDefaultCacheSize() { 
		// Size given to every blank AudioCacheMap this service creates.
		return 1024; 
	}
	
	/**
	 * Time of the last completed save and time of the last change to the cache.
	 */
	private long lastSaveTime = 0;
	/**
	 * Both start at 0, so a fresh service reports no unsaved changes until a status change, load
	 * or merge stamps lastActivityTime.
	 */
	private long lastActivityTime = 0;
	
	/**
	 * The keys of the downloads that are still in progress.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Number of downloads started through startForegroundNotification(). It drops on each counted
	 * DOWNLOADED, CANCELLED or ERROR and is clamped at 0. Reaching 0 saves the cache and leaves
	 * the foreground.
	 */
	private int activeDownloadCount;
	/**
	 * Name of the cache being saved, or "" when none. startSaver() ignores a second request for
	 * the same name.
	 */
	private String savingFileName;
	/**
	 * Name of the cache being loaded, or "" when none. It is cleared by the matching LOADED,
	 * CANCELLED, FILE_NOT_FOUND or ERROR result.
	 */
	private String loadingFileName;

	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	
	/**
	 * This stores the file name of the current cache we are using.
	 */
	private String currentKey = "";
	/**
	 * A load that starts once the running save reports back. It is cleared when loadCache() starts
	 * that name.
	 */
	private String pendingLoadKey = "";

	private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
		@Override
		public final void onDeleted(String key, String fileName, boolean isSuccess) {
			if (isSuccess) {
				AudioCacheService.this.broadcastDeleted(key, fileName);
				return;
			}
			AudioCacheService.this.broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, fileName));
		}
	};

	/**
	 * A blank map with the default size. onCreate() replaces it only if it is null or EMPTY.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
	
	/**
	 * This is the listener for status changes.
	 */
	private CacheListener.StatusListener statusListener = new CacheListener.StatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheItem.CacheItemStatus newStatus) {
			AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
			AudioCacheService.this.broadcastStatusChange(key, newStatus);
			if (AudioCacheService.this.externalListener != null) {
				AudioCacheService.this.externalListener.onStatusChanged(key, newStatus);
			}
		}
	};

	/**
	 * Optional. When null, status changes are only broadcast.
	 */
	private CacheListener.StatusListener externalListener;

	/**
	 * All caches that are currently registered, by file name.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;

	LocalBroadcastManager localBroadcastManager;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		this.notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationChannel channel;
		// Channels exist only on API 26 and later. The id "audio_cache" must match the one in
		// getNotificationBuilder().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			this.notificationManager.createNotificationChannel(channel);
		}
		
		if ((this.currentCache == null) || (this.currentCache == AudioCacheMap.EMPTY)) {
			this.currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		}
	
		// The field initializer does not attach the status listener, so it is attached here for
		// both the initial and the replaced map.
		this.currentCache.statusListener = statusListener;

		// Each receiver is registered once. onDestroy() sets them back to null.
		if (this.downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.welradex.eminem_song3.eminem.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.welradex.eminem_song3.eminem.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.welradex.eminem_song3.eminem.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.welradex.eminem_song3.eminem.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.welradex.eminem_song3.eminem.FileDownloader.broadcast.ERROR");
			// Every broadcast here carries CATEGORY_DEFAULT. An intent with a category the filter
			// lacks does not match.
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new FileDownloaderReceiver();
			if (this.downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
			}
		}
		
		// Tracks the results of AudioCacheSaver.
		if (this.saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.welradex.eminem_song3.eminem.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.welradex.eminem_song3.eminem.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.welradex.eminem_song3.eminem.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheSaverReceiver();
			if (this.saverReceiver != null) {
				localBroadcastManager.registerReceiver(this.saverReceiver, saverFilter);
				this.savingFileName = "";
			}
		}
		
		if (this.loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.welradex.eminem_song3.eminem.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.welradex.eminem_song3.eminem.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.welradex.eminem_song3.eminem.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.welradex.eminem_song3.eminem.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (this.loaderReceiver != null) {
				localBroadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
				this.loadingFileName = "";
			}
		}
		
		if (this.updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.welradex.eminem_song3.eminem.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.welradex.eminem_song3.eminem.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.welradex.eminem_song3.eminem.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			if (this.updaterReceiver != null) {
				localBroadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
			}
		}
	}
	
	/**
	 * A call to broadcastStatusChange() informs all listeners that a file's status has changed.
	 * @param key The key of the file that had its status changed.
	 * @param newStatus The new status of the file.
	 */
	private void broadcastStatusChange(String key, CacheItem.CacheItemStatus newStatus) {
		Intent intent = new Intent();
	   	intent.setAction("com.welradex.eminem_song3.eminem.AudioCache.broadcast.STATUS_CHANGE");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The status travels as the enum constant's name, so renaming a constant changes the
    	// broadcast value.
    	intent.putExtra("com.welradex.eminem_song3.eminem.extra.STATUS", newStatus.name());
    	intent.putExtra("com.welradex.eminem_song3.eminem.extra.FILE", key);
    	localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * A call to broadcastDownloaded() informs all listeners that a file has been downloaded.
	 * @param fromUri The remote address of the file that was downloaded.
	 * @param toPath The local location where the file was saved.
	 */
	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
	    intent.setAction("com.welradex.eminem_song3.eminem.AudioCache.broadcast.DOWNLOADED");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.welradex.eminem_song3.eminem.extra.FROM_URI", fromUri);
    	intent.putExtra("com.welradex.eminem_song3.eminem.extra.TO_PATH", toPath);
    	localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * A call to broadcastDeleted() informs all listeners that a file has been deleted.
	 * @param fromUri The remote address of the file that was deleted.
	 * @param toPath The local location where the file had been saved.
	 */
	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
	    intent.setAction("com.welradex.eminem_song3.eminem.AudioCache.broadcast.DELETED");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.welradex.eminem_song3.eminem.extra.FROM_URI", fromUri);
    	intent.putExtra("com.welradex.eminem_song3.eminem.extra.TO_PATH", toPath);
    	localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * A call to broadcastAlreadyInCache() informs all listeners that the file was already in the
	 * cache.
	 * @param fromUri The remote address of the file that we attempted to download.
	 * @param toPath The local location where the file was already saved.
	 */
	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
	    intent.setAction("com.welradex.eminem_song3.eminem.AudioCache.broadcast.ALREADY_IN_CACHE");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.welradex.eminem_song3.eminem.extra.FROM_URI", fromUri);
    	intent.putExtra("com.welradex.eminem_song3.eminem.extra.TO_PATH", toPath);
    	localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * A call to broadcastLoaded() informs all listeners that a cache has finished loading.
	 * @param fileName The fileName of the cache that was loaded.
	 */
	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
	    intent.setAction("com.welradex.eminem_song3.eminem.AudioCache.broadcast.LOADED");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welradex.eminem_song3.eminem.extra.FILENAME", fileName);
    	localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * A call to broadcastCancelled() informs all listeners that loading or saving a cache
	 * has been cancelled.
	 * @param fileName The fileName of the cache.
	 */
	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
	    intent.setAction("com.welradex.eminem_song3.eminem.AudioCache.broadcast.CANCELLED");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welradex.eminem_song3.eminem.extra.FILENAME", fileName);
    	localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * A call to broadcastError() informs all listeners that an error has occurred.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
	    intent.setAction("com.welradex.eminem_song3.eminem.AudioCache.broadcast.ERROR");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.welradex.eminem_song3.eminem.extra.FILE", "");
    	localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Stores "notfound_<key>" in the private "AudioCacheService" preferences, which mergeCache()
	 * reads under the same key. Null or empty keys are ignored. apply() writes asynchronously.
	 */
	static private void markNotFound(Context context, String fileKey) {
		if (fileKey == null) return;
		if (fileKey.length() <= 0) return;
		SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (sharedPref == null) return;
		SharedPreferences.Editor config = sharedPref.edit();
		if (config == null) return;
		config.putBoolean("notfound_" + fileKey, true);
		config.apply();
	}
	
	/**
	 * A call to broadcastErrorMessage() informs all listeners that an error has occurred.
	 * @param fileKey The item to send along with the error broadcast.
	 * @param errorMessage The error message to send.
	 */
	final void broadcastErrorMessage(String fileKey, String errorMessage) {
		Intent intent = new Intent();
	    intent.setAction("com.welradex.eminem_song3.eminem.AudioCache.broadcast.ERROR");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.welradex.eminem_song3.eminem.extra.ERROR_MESSAGE", errorMessage);
	    intent.putExtra("com.welradex.eminem_song3.eminem.extra.FILE", fileKey);
    	localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy() {
		// Resetting savingFileName before saveCurrentCache() means the final save is never skipped
		// as a duplicate. Because the receivers are already unregistered, this instance never sees
		// that save's result.
		if (downloaderReceiver != null) {
    		localBroadcastManager.unregisterReceiver(downloaderReceiver);
    		downloaderReceiver = null;
    	}
		if (saverReceiver != null) {
    		localBroadcastManager.unregisterReceiver(saverReceiver);
    		saverReceiver = null;
    		savingFileName = "";
    	}
		if (loaderReceiver != null) {
    		localBroadcastManager.unregisterReceiver(loaderReceiver);
    		loaderReceiver = null;
    		loadingFileName = "";
    	}
		if (updaterReceiver != null) {
    		localBroadcastManager.unregisterReceiver(updaterReceiver);
    		updaterReceiver = null;
    	}
		
    	// Save the current cache if it has unsaved changes.
    	saveCurrentCache();

		// Registered maps are held statically and outlive this service. Clearing the listeners
		// stops them from calling into a destroyed instance. This must follow saveCurrentCache(),
		// which reads currentCache and currentKey.
		if (currentCache != null) {
			currentCache.statusListener = null;	
			currentCache.deleteListener = null;
		}
		currentCache = null;
        super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Expects a non-null intent with an action. Every branch returns START_NOT_STICKY, so the
    	// system does not restart the service with a null intent.
    	String action = intent.getAction();

    	// START only brings the service up. onCreate() has already registered the receivers.
    	if (action.equals("com.welradex.eminem_song3.eminem.AudioCache.action.START")) {
    		return START_NOT_STICKY;
    	}

    	// An empty FILENAME falls back to currentKey. If both are empty, startSaver() does
    	// nothing.
    	if (action.equals("com.welradex.eminem_song3.eminem.AudioCache.action.SAVE_CACHE")) {
    		String fileKey = intent.getStringExtra("com.welradex.eminem_song3.eminem.extra.FILENAME");
    		if ((fileKey == null) || (fileKey.length() == 0)) {
    			if ((currentKey != null) && (currentKey.length() > 0)) { fileKey = currentKey; }
    		}
    		// With ONLY_IF_CHANGED, the save is skipped unless there was activity after the last
    		// completed save.
    		boolean onlyIfChanged = intent.getBooleanExtra("com.welradex.eminem_song3.eminem.extra.ONLY_IF_CHANGED", false);
    		if ((!onlyIfChanged) || (hasUnsavedChanges())) saveCache(fileKey);
    		return START_NOT_STICKY;
    	}

    	if (action.equals("com.welradex.eminem_song3.eminem.AudioCache.action.LOAD_CACHE")) {
    		String fileKey = intent.getStringExtra("com.welradex.eminem_song3.eminem.extra.FILENAME");
    		if ((fileKey == null) || (fileKey.length() == 0)) {
    			if ((currentKey != null) && (currentKey.length() > 0)) { fileKey = currentKey; }
    		}
    		// An empty FILENAME falls back to currentKey. loadCache() ignores an empty name or one
    		// already loading.
    		loadCache(fileKey);
    		return START_NOT_STICKY;
    	}

    	if (action.equals("com.welradex.eminem_song3.eminem.AudioCache.action.SET_ITEM")) {
    		// Nothing to do for this action.
    		return START_NOT_STICKY;
    	}
    	
    	if (action.equals("com.welradex.eminem_song3.eminem.AudioCache.action.DOWNLOAD")) {
    		String fromUri = intent.getStringExtra("com.welradex.eminem_song3.eminem.extra.FROM_URI");
    		boolean overwriteDestination = intent.getBooleanExtra("com.welradex.eminem_song3.eminem.extra.OVERWRITE", false);
    		boolean autoplay = intent.getBooleanExtra("com.welradex.eminem_song3.eminem.extra.AUTOPLAY", false);
    		PendingIntent autoplayIntent = intent.getParcelableExtra("com.welradex.eminem_song3.eminem.extra.AUTOPLAY_INTENT");
    		startDownload(fromUri, overwriteDestination, autoplay, autoplayIntent);
    		return START_NOT_STICKY;
    	}

    	if (action.equals("com.welradex.eminem_song3.eminem.AudioCache.action.DELETE")) {
    		String fromUri = intent.getStringExtra("com.welradex.eminem_song3.eminem.extra.FROM_URI");
    		deleteCache(fromUri);
    		return START_NOT_STICKY;
    	}

    	return START_NOT_STICKY;
    }

	/**
	 * {@inheritDoc}
	 */
    @Override
    public void onTaskRemoved(Intent intent) {
    	super.onTaskRemoved(intent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onUnbind(Intent i) {
		// Returning true makes later binds call onRebind().
		return true;
	}

    /**
     * The FileDownloaderReceiver receives broadcasts from the (local) FileDownloader class. 
     * These are sent when it begins downloading a file, when it downloads a new 
     * bit of a file, and when the file has finished downloading, was cancelled or failed.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver { 
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		// Requests for the current cache file are always handled. 
    		String requestKey = intent.getStringExtra("com.welradex.eminem_song3.eminem.extra.AUDIO_CACHE_FILENAME");
    		// The tag is the currentKey from when the download started. It is compared with
    		// currentKey as it is now, so after a cache switch the result is treated as belonging
    		// to another cache file.
    		boolean isCurrentCache = ((requestKey != null) && (requestKey.equals(currentKey)));
    		
    		// FileDownloader has begun downloading an item.
        	if ("com.welradex.eminem_song3.eminem.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        		String fromUri = intent.getStringExtra("com.welradex.eminem_song3.eminem.extra.FROM_URI");
        		if ((fromUri != null) && (fromUri.length() > 0)) {
        			if ((isCurrentCache) || (currentCache.containsItem(fromUri))) {
        				String toPath = intent.getStringExtra("com.welradex.eminem_song3.eminem.extra.TO_PATH");
        				// Set the status of the item to "DOWNLOADING".
        				currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
        				// The item stays pending until it is downloaded, cancelled, or encounters an error.
    	        		addPendingDownload(fromUri);
    	        		// Let local listeners know we have started downloading a file.
    	        		Intent downloadingIntent = new Intent();
    	        		downloadingIntent.setAction("com.welradex.eminem_song3.eminem.AudioCache.broadcast.DOWNLOADING");
    	        		downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	        		downloadingIntent.putExtra("com.welradex.eminem_song3.eminem.extra.FROM_URI", fromUri);
    	        		downloadingIntent.putExtra("com.welradex.eminem_song3.eminem.extra.TO_PATH", toPath);
    	        		localBroadcastManager.sendBroadcast(downloadingIntent);
        			}
        		}
        	}

        	if ("com.welradex.eminem_song3.eminem.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        		String fromUri = intent.getStringExtra("com.welradex.eminem_song3.eminem.extra.FROM_URI");
        		if ((fromUri != null) && (fromUri.length() > 0)) {
        			if ((isCurrentCache) || (currentCache.containsItem(fromUri))) {
        				String toPath = intent.getStringExtra("com.welradex.eminem_song3.eminem.extra.TO_PATH");
	        			// Mark the item as downloaded.
	    	    		currentCache.setDownloaded(fromUri, true);
	    	    		currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);
	    	    		boolean autoPlay = intent.getBooleanExtra("com.welradex.eminem_song3.eminem.extra.AUTOPLAY", false);
	    	    		if (autoPlay) {
	    	    		    PendingIntent autoPlayIntent = intent.getParcelableExtra("com.welradex.eminem_song3.eminem.extra.AUTOPLAY_INTENT");
	    	    		    try {
	    	    		        if (autoPlayIntent != null) autoPlayIntent.send();
	    	    		    } catch (PendingIntent.CanceledException e) {
	    	    		    }
	    	    		}
	            		// Only decrement the active download count if this was a pending download.
	            		boolean countMeAsDownloaded = isCurrentCache || isPending(fromUri);
	            		// This must be read before removePending(), which makes isPending() false.
	            		// A result tagged with the current cache file counts as an active download
	            		// even when it was never marked pending.
	            		removePending(fromUri);
        				broadcastDownloaded(fromUri, toPath);
        	        	if (countMeAsDownloaded) {
        	        		activeDownloadCount--;
        	        		// Save the cache once no downloads remain.
        	        		if (activeDownloadCount <= 0) {
        	        			activeDownloadCount = 0; 
        	        			saveCurrentCache();
        	            		// stopForeground(true) also removes the download notification.
        	            		stopForeground(true);
        	            	}
        	        	}
        			}
        			// Put the just-downloaded file into its own cache file if that cache file
        			// is not the current one. 
        	    	if (!isCurrentCache) {
        	    		// When the request came from a cache file that is no longer current,
        	    		// AudioCacheUpdater records the result in that file. This runs even if the
        	    		// URI is also in the current cache, so that cache is updated too.
        	    		String toPath = intent.getStringExtra("com.welradex.eminem_song3.eminem.extra.TO_PATH");
        	    		// Make sure we have a valid cache file name, Uri and path.
        	    		if ((requestKey != null) && (requestKey.length() > 0) && (fromUri != null) && (fromUri.length() > 0) && (toPath != null) && (toPath.length() > 0)) {
	        	    		// Create an intent to send to the AudioCacheUpdater service.
	        	    		Intent updaterIntent = new Intent("com.welradex.eminem_song3.eminem.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
	        	    		// copy any extras from the current intent.
	        	    		if (intent != null) updaterIntent.putExtras(intent.getExtras());
							// These three extras are set after copying the incoming ones so they
							// replace any copies. AUTOPLAY and AUTOPLAY_INTENT are carried over
							// and come back in AudioCacheUpdater's SAVED broadcast. On API 26 and
							// later, a service started with startForegroundService must call
							// startForeground promptly.
							updaterIntent.putExtra("com.welradex.eminem_song3.eminem.extra.AUDIO_CACHE_FILENAME", requestKey);
							updaterIntent.putExtra("com.welradex.eminem_song3.eminem.extra.KEY", fromUri);
							updaterIntent.putExtra("com.welradex.eminem_song3.eminem.extra.PATH", toPath);
							// Start the updater service in the foreground.
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
        	    		}
        	    	}
        		}
        	}

        	// Another chunk of the file has been downloaded.
        	if ("com.welradex.eminem_song3.eminem.FileDownloader.broadcast.PROGRESS".equals(action)) {
        		String fromUri = intent.getStringExtra("com.welradex.eminem_song3.eminem.extra.FROM_URI");
        		if ((fromUri != null) && (fromUri.length() > 0)) {
        			if ((isCurrentCache) || (currentCache.containsItem(fromUri))) {
	        			// Get the values of the progress variables.
	    	    		long bytesRead = intent.getLongExtra("com.welradex.eminem_song3.eminem.extra.PROGRESS_BYTES", 0L);
	    	    		long totalBytes = intent.getLongExtra("com.welradex.eminem_song3.eminem.extra.TOTAL_BYTES", 0L);
	            		
	    	    		String toPath = intent.getStringExtra("com.welradex.eminem_song3.eminem.extra.TO_PATH");
		    			String toFilename = "";
		    			if (toPath != null) {
		    				// Uses the last '/' or, failing that, the last '\'. For example,
		    				// "/dir/song.mp3" gives "song.mp3", and a path without a separator is
		    				// used whole.
		    				int lastslash = toPath.lastIndexOf('/');
		    				if (lastslash < 0) lastslash = toPath.lastIndexOf('\\');
		    				if (lastslash >= 0) {
		    					toFilename = toPath.substring(lastslash + 1);
		    				} else {
		    					toFilename = toPath;
		    				}
		    			}
		            	// Update the notification
		    			Notification notify = getNotificationBuilder().setContentText(toFilename).setProgress((int)totalBytes, (int)bytesRead, false).build();
		    			// This uses the same id as startForeground(), so progress updates the
		    			// foreground notification.
		    			notificationManager.notify(R.id.audio_download_notification, notify);
        			}
        		}
        	}

        	// A download was cancelled.
        	if ("com.welradex.eminem_song3.eminem.FileDownloader.broadcast.CANCELLED".equals(action)) {
        		String fromUri = intent.getStringExtra("com.welradex.eminem_song3.eminem.extra.FROM_URI");
        		if ((fromUri != null) && (fromUri.length() > 0)) {
        			if ((isCurrentCache) || (currentCache.containsItem(fromUri))) {
        				currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);
	            		// Only decrement the active download count if this was a pending download.
	            		if (isCurrentCache || isPending(fromUri)) {
	            			// Cancelled and failed downloads settle the count like finished ones.
	            			removePending(fromUri);
	                		activeDownloadCount--;
	                		if (activeDownloadCount <= 0) {
	                			activeDownloadCount = 0; 
	                			saveCurrentCache();
	                    		stopForeground(true);
	                    	}
	                	}
        			}
        		}
        	}

        	if ("com.welradex.eminem_song3.eminem.FileDownloader.broadcast.ERROR".equals(action)) {
        		// Retrieve the uri-string that caused the error.
        		String fromUri = intent.getStringExtra("com.welradex.eminem_song3.eminem.extra.FROM_URI");
        		if ((fromUri != null) && (fromUri.length() > 0)) {
        			if ((isCurrentCache) || (currentCache.containsItem(fromUri))) {
	        			currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);
	            		String errorMessage = intent.getStringExtra("com.welradex.eminem_song3.eminem.extra.ERROR_MESSAGE");
	            		// Pass the error message on if we received one.
	            		if ((errorMessage != null) && (errorMessage.length() > 0)) {
	            			// An error with a message is forwarded with the URI. Without one,
	            			// broadcastError() sends an empty FILE and no message.
	            			Intent errorIntent = new Intent();
	            			errorIntent.setAction("com.welradex.eminem_song3.eminem.AudioCache.broadcast.ERROR");
	            			errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            			errorIntent.putExtra("com.welradex.eminem_song3.eminem.extra.FILE", fromUri);
	            			errorIntent.putExtra("com.welradex.eminem_song3.eminem.extra.ERROR_MESSAGE", errorMessage);
	            			localBroadcastManager.sendBroadcast(errorIntent);
	    	    		} else {
	    	    			broadcastError();
	    	    		}
	            		// Only decrement the active download count if this was a pending download.
	            		if (isCurrentCache || isPending(fromUri)) {
	            			removePending(fromUri);
	                		activeDownloadCount--;
	                		if (activeDownloadCount <= 0) {
	                			activeDownloadCount = 0; 
	                			saveCurrentCache();
	                    		stopForeground(true);
	                    	}
	                	}
        			}
        		}
        	}
        }
    }

    /**
     * The AudioCacheSaverReceiver listens for results from AudioCacheSaver and then starts
     * any cache load that was waiting for the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	
        	// Save completed. 
        	if ("com.welradex.eminem_song3.eminem.AudioCacheSaver.broadcast.SAVED".equals(action)) { 
        		String fileKey = intent.getStringExtra("com.welradex.eminem_song3.eminem.extra.FILENAME");
        		// Only the result of the save this service started is acted on. Results for other
        		// names leave savingFileName set.
        		if ((fileKey != null) && (fileKey.equals(savingFileName))) {
        			// Only SAVED advances lastSaveTime. After CANCELLED or ERROR,
        			// hasUnsavedChanges() stays true.
        			lastSaveTime = System.currentTimeMillis(); 
        			Intent savedIntent = new Intent();
        			savedIntent.setAction("com.welradex.eminem_song3.eminem.AudioCache.broadcast.SAVED");
        			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			savedIntent.putExtra("com.welradex.eminem_song3.eminem.extra.FILENAME", fileKey);
        			localBroadcastManager.sendBroadcast(savedIntent);
    	    		savingFileName = "";
    	    		// A load waiting on the save starts after SAVED, CANCELLED or ERROR alike.
    	    		if ((pendingLoadKey != null) && (pendingLoadKey.length() > 0)) {
    	    			loadCache(pendingLoadKey);
    	        		pendingLoadKey = "";
    	        	}
        		}
        		return;
        	}
        	
        	// Cancelled.
        	if ("com.welradex.eminem_song3.eminem.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        		String fileKey = intent.getStringExtra("com.welradex.eminem_song3.eminem.extra.FILENAME");
        		if ((fileKey != null) && (fileKey.equals(savingFileName))) {
        			broadcastCancelled(fileKey);
        			savingFileName = "";
        			if ((pendingLoadKey != null) && (pendingLoadKey.length() > 0)) {
        				loadCache(pendingLoadKey);
        				pendingLoadKey = "";
        			}
        		}
        		return;
        	}
        	
        	// Error.
        	if ("com.welradex.eminem_song3.eminem.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        		String fileKey = intent.getStringExtra("com.welradex.eminem_song3.eminem.extra.FILENAME");
        		if ((fileKey != null) && (fileKey.equals(savingFileName))) {
        			broadcastError();
        			savingFileName = "";
        			if ((pendingLoadKey != null) && (pendingLoadKey.length() > 0)) {
        				loadCache(pendingLoadKey);
        				pendingLoadKey = "";
        			}
        		}
        		return;
        	}
        }
    }

    /**
     * Returns false when not ready, for an empty URI, or when the item is not marked downloaded.
     * Otherwise it returns true before the asynchronous delete finishes, and the outcome arrives
     * as a DELETED or ERROR broadcast.
     */
    public final boolean deleteCache(String fromUri) {
    	// If we aren't ready yet, or if the key is empty, return false.
    	if (this.currentCache == null) return false;
    	if ((fromUri == null) || (fromUri.length() <= 0)) return false;
    	if (!this.currentCache.isDownloaded(fromUri)) return false;
		final String path = this.currentCache.getLocalPath(fromUri);
		// An empty local path returns true with nothing changed.
		if ((path != null) && (path.length() > 0)) {
			final String key = fromUri;
			if ((new File(path)).exists()) {
				new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
					@Override
					public final void onDeleteFinished(boolean success) {
						if (success) {
							AudioCacheService.this.currentCache.setDownloaded(key, false);
							AudioCacheService.this.currentCache.setStatus(key, CacheItem.CacheItemStatus.READY); 
							AudioCacheService.this.broadcastDeleted(key, path);
						} else {
							broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
						}
					}
				}).execute(path);
			} else {
				// A file already gone is just marked not downloaded, with no DELETED broadcast.
				AudioCacheService.this.currentCache.setDownloaded(key, false);
				AudioCacheService.this.currentCache.setStatus(key, CacheItem.CacheItemStatus.READY);
			}
		}
		return true;
    }

    public final String getCacheDirectory() {
    	if ((this.currentCache == null)) return "";
    	return this.currentCache.getDirectory();
	}

    public final void setItemValue(String key, int value) {
    	if (this.currentCache != null) {
    		this.currentCache.setItemValue(key, value);
    	}
    }

    public final void setItemValue(String key, int value, CacheItem.CacheItemStatus status) {
    	if (this.currentCache != null) {
    		this.currentCache.setItemValue(key, value, status);
    	}
    }

    public final void setStatus(String key, CacheItem.CacheItemStatus status) {
    	if (this.currentCache != null) {
    		this.currentCache.setStatus(key, status);
    	}
    }

    public final void setDownloaded(String key, boolean downloaded) {
    	if (this.currentCache != null) {
    		this.currentCache.setDownloaded(key, downloaded);
    	}
    }

    public final boolean startDownload(String fromUri) {
    	return startDownload(fromUri, false, false, null);
    }

    public final boolean startDownload(String fromUri, boolean overwriteDestination, boolean autoplay, PendingIntent autoplayIntent) {
    	// This item is already pending.
    	if (isPending(fromUri)) return true;

    	// isPending() accepts null, so the pending check can come before these checks. A pending
    	// URI returns true without starting again.
    	if (this.currentCache == null) return false;
    	if ((fromUri == null) || (fromUri.length() <= 0)) return false;

    	// A download marked as done whose file is missing falls through and is downloaded again.
    	if (!overwriteDestination && this.currentCache.isDownloaded(fromUri)) {
			final String destination = this.currentCache.getLocalPath(fromUri);
    		File destinationFile = new File(destination);
    		if (destinationFile.exists()) {
    			// The file is already in the cache; inform the listeners.
    			currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
        		broadcastAlreadyInCache(fromUri, destination);
        		return true;
        	}
    	}

    	// Don't download it if we don't have an active network connection.
		if (!NetworkChecker.isNetworkAvailable()) return false;
    	// Each call adds one to activeDownloadCount. The network check comes first so a refused
    	// download leaves the count unchanged. Every accepted download must end with exactly one
    	// decrement in a receiver.
    	startForegroundNotification();

    	// Status is "Waiting for Download"
    	currentCache.setStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);

		// The directory must exist before FileDownloader writes into it. The mkdirs() result is
		// not checked.
		File cacheDirectory = new File(this.currentCache.getDirectory()); cacheDirectory.mkdirs();
		String destination = this.currentCache.createLocalPath(fromUri);
		// The path is stored first because the intent below reads it back from the cache.
		currentCache.setLocalPath(fromUri, destination);

    	// Build an intent to call the FileDownloader service.
    	Intent downloadIntent = new Intent(this, FileDownloader.class);
    	downloadIntent.putExtra("com.welradex.eminem_song3.eminem.extra.FROM_URI", fromUri);
    	downloadIntent.putExtra("com.welradex.eminem_song3.eminem.extra.TO_PATH", currentCache.getLocalPath(fromUri));
    	
    	// Accept audio files only.
    	downloadIntent.putExtra("com.welradex.eminem_song3.eminem.extra.ACCEPT_HEADER", "audio/*");

    	downloadIntent.putExtra("com.welradex.eminem_song3.eminem.extra.AUTOPLAY", autoplay);

    	downloadIntent.putExtra("com.welradex.eminem_song3.eminem.extra.AUDIO_CACHE_FILENAME", this.currentKey);
    	downloadIntent.putExtra("com.welradex.eminem_song3.eminem.extra.TIMESTAMP", System.currentTimeMillis());
    	
    	// OVERWRITE is sent as false because the overwrite decision was already made above.
    	if (autoplayIntent != null) downloadIntent.putExtra("com.welradex.eminem_song3.eminem.extra.AUTOPLAY_INTENT", autoplayIntent);
    	
    	// Overwriting was already decided above.
    	downloadIntent.putExtra("com.welradex.eminem_song3.eminem.extra.OVERWRITE", false);

    	// Reject HTML responses.
    	ArrayList<String> unacceptable = new ArrayList<String>();
    	unacceptable.add("text/html");
    	downloadIntent.putStringArrayListExtra("com.welradex.eminem_song3.eminem.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

	   	this.startService(downloadIntent);
	   	// pendingDownloads is a set, so repeated adds keep one entry.
	   	addPendingDownload(fromUri);
	   	return true;
    }
    
    private void addPendingDownload(String fromUri) {
		if (this.pendingDownloads == null) {
			this.pendingDownloads = new ArraySet<String>();
		}
		this.pendingDownloads.add(fromUri);
    }

    final boolean isPending(String fromUri) {
		if (this.pendingDownloads != null) {
			if (fromUri != null) {
				return this.pendingDownloads.contains(fromUri);
			}
		}
		return false;
    }

    private void removePending(String fromUri) {
		if (this.pendingDownloads != null) {
			this.pendingDownloads.remove(fromUri);
			if (pendingDownloads.isEmpty()) {
				// The set is dropped when it becomes empty. isPending() and removePending() accept
				// null.
				this.pendingDownloads = null;
			}
		}
    }

    private void startForegroundNotification() {
		// Each call counts one more active download; the service stays in the foreground
		// until the count drops to zero again.
    	Notification downloadNotification = getNotificationBuilder().setContentText("").build();
		this.activeDownloadCount++;
        startForeground(R.id.audio_download_notification, downloadNotification);
	}

    public final void cancelDownload(String fromUri) {
    	// Do nothing if we are not ready yet.
    	if (this.currentCache == null) return;
    	// Do nothing if we don't have a key.
    	if ((fromUri == null) || (fromUri.length() <= 0)) return;
    	// Only queued or downloading items can be cancelled.
    	CacheItem.CacheItemStatus currentStatus = this.currentCache.getStatus(fromUri);
    	// The outcome of a cancel comes back as a CANCELLED broadcast, which updates the status
    	// and the count.
    	if ((currentStatus == CacheItem.CacheItemStatus.QUEUED) || (currentStatus == CacheItem.CacheItemStatus.DOWNLOADING)) {
    		Intent intent = new Intent("com.welradex.eminem_song3.eminem.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
    		intent.putExtra("com.welradex.eminem_song3.eminem.extra.FROM_URI", fromUri);
    		intent.putExtra("com.welradex.eminem_song3.eminem.extra.TIMESTAMP", System.currentTimeMillis());
    		intent.putExtra("com.welradex.eminem_song3.eminem.extra.AUDIO_CACHE_FILENAME", this.currentKey);
    		startService(intent);
    	}
    }

    /**
     * Asks AudioCacheLoader to merge the given cache file into the current cache and delete it,
     * unless that file was already found missing or is the current cache.
     */
    public final void mergeCache(String fileName) {
    	// fileName must be non-null. Names marked not found, and the current cache itself, are
    	// never requested.
    	if (fileName.length() <= 0) return;
    	boolean notFound = false;
    	SharedPreferences sharedPref = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
    	if (sharedPref != null) {
    		notFound = sharedPref.getBoolean("notfound_" + fileName, false);
    	}
    	if (!notFound && !fileName.equals(currentKey)) {
    		Intent intent = new Intent(this, AudioCacheLoader.class);
    		intent.putExtra("com.welradex.eminem_song3.eminem.extra.FILENAME", fileName);
    		intent.putExtra("com.welradex.eminem_song3.eminem.extra.MERGE_AND_DELETE", true);
    		startService(intent);
    	}
    }

    /**
     * Makes the given cache file the current one. The previous cache is registered and saved first.
     */
    public final void setCurrentFile(String fileName) {
    	// fileName must be non-null. If the current cache has no name, it is merged into the new
    	// one. Otherwise it is registered and saved under its own name and not merged.
    	if (fileName.length() <= 0) return;
    	if (this.currentCache != null) {
    		if (fileName.equals(currentKey)) return;
    		if ((currentKey == null) || (currentKey.length() <= 0)) {
    			switchCache(fileName, true);
    			return;
    		}
    		registerCache(currentKey, this.currentCache);
    		saveCache(currentKey);
    	}
    	switchCache(fileName, false);
    }

    public final CacheItem getItem(String key) {
    	if (this.currentCache != null) {
    		return this.currentCache.getItem(key);
    	}
    	return CacheItem.empty();
    }

    public final boolean containsItem(String key) {
    	if (this.currentCache != null) {
    		return this.currentCache.containsItem(key);
    	}
    	return false;
    }

    public final boolean isDownloaded(String key) {
    	if (this.currentCache != null) {
    		return this.currentCache.isDownloaded(key);
    	}
    	return false;
    }

    public final String getLocalPath(String key) {
    	if (this.currentCache != null) {
    		return this.currentCache.getLocalPath(key);
    	}
    	return "";
    }

    public final String getItemName(String key) {
    	if (this.currentCache != null) {
    		return this.currentCache.getItemName(key);
    	}
    	return "";
    }

    private void saveCache(String fileName) {
    	startSaver(fileName, this.currentCache);
    }

    final void loadCache(String fileName) {
		// If we have already started loading this cache, ignore the request to load it. 
    	if ((fileName == null) || (fileName.length() <= 0)) return;
    	// A second request for the name already loading is dropped until a loader result clears
    	// loadingFileName.
    	if (fileName.equals(this.loadingFileName)) {
    		return;
    	}
    	
    	// Build an intent to send the AudioCacheLoader.
    	Intent intent = new Intent(this, AudioCacheLoader.class);
    	intent.putExtra("com.welradex.eminem_song3.eminem.extra.FILENAME", fileName);
    	loadingFileName = fileName;
    	this.startService(intent);

    	if (fileName.equals(pendingLoadKey)) pendingLoadKey = "";
    }

    /**
     * With no registered map, a blank one is registered, so it can be found while loading, and the
     * file load is started. The later LOADED broadcast calls back here and finds it. fileName must
     * be non-null.
     */
    private void switchCache(String fileName, boolean merge) {
    	// Elsewhere, this method is always called with a valid fileName, so there is no need to check again here. 
    	AudioCacheMap newCache = getCache(fileName);
    	if (newCache == null) {
    		// 1. Create a blank cache.
    		this.currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    		this.currentCache.statusListener = statusListener;
    		// 2. Put the cache into the hash table, even while it is loading.
    		registerCache(fileName, this.currentCache);
    		// 3. Start loading the cache from file. 
    		loadCache(fileName);
    	} else {
    		// 1. Set up the listeners.
    		newCache.deleteListener = deleteListener;
    		newCache.statusListener = statusListener;
    		// Set the current cache to the new cache.
    		if ((merge) && (this.currentCache != null) && (newCache != this.currentCache)) newCache.merge(this.currentCache);
    		this.currentCache = newCache;
    	}
		// currentKey changes only after the map is chosen. loadCache() above runs while currentKey
		// still names the previous cache.
		this.currentKey = fileName;
    }
    
	/**
	 * The registry is static, created here on first use and shared by every service instance. A
	 * null map removes the entry, an empty name is ignored, and a second put for a name replaces
	 * the map.
	 */
	public static void registerCache(String fileName, AudioCacheMap newCache) {
		if ((fileName == null) || (fileName.length() <= 0)) {
			return;
		}
		if (cacheRegistry == null) cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
		if (cacheRegistry == null) return;
		if (newCache != null) cacheRegistry.put(fileName, newCache);
		else cacheRegistry.remove(fileName);
	}

    /**
     * Returns null for a null or empty name or when nothing has been registered yet.
     */
    public static AudioCacheMap getCache(String fileName) {
		if ((fileName == null) || (fileName.length() <= 0)) return null;
		return (cacheRegistry == null) ? null : cacheRegistry.get(fileName);
    }

	private void startSaver(String fileName, AudioCacheMap cache) {
		if ((fileName == null) || (fileName.length() <= 0)) return;
		if (cache == null) return;
		if (fileName.equals(savingFileName)) return; // We are already saving this cache. 

		Intent intent = new Intent(this, AudioCacheSaver.class);
		// Register the cache under its file name. 
		registerCache(fileName, cache);
    	// The intent carries only the file name. The map reaches the saver through the static
    	// registry, so registerCache() must come before the service is started.
    	intent.putExtra("com.welradex.eminem_song3.eminem.extra.FILENAME", fileName);
    	savingFileName = fileName;
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Tells whether the current cache has changed since the last completed save.
	 * @return true if there are unsaved changes
	 */
	private boolean hasUnsavedChanges() {
		// The comparison is strictly greater. An activity stamped in the same millisecond as the
		// last save counts as saved.
		return (this.lastActivityTime > this.lastSaveTime);
	}
    
	/**
	 * Asynchronously saves the current cache if it has unsaved changes. 
	 */
	private void saveCurrentCache() {
		if (hasUnsavedChanges()) {
			startSaver(this.currentKey, this.currentCache);
		}
	}
	
	/**
	 * Creates or reuses a notification to show that we are downloading files. 
	 * The content text is set by the caller. 
	 * @return the shared notification builder
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		// One builder is shared. Callers set the content text on it, so each build() shows the
		// last text set.
		if (this.notificationBuilder == null) {
			this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
	        .setContentTitle(getString(R.string.status_downloading))
	        .setCategory(NotificationCompat.CATEGORY_SERVICE)
	        .setSmallIcon(android.R.drawable.stat_sys_download)
	        .setTicker("")
	        .setOnlyAlertOnce(true)
	        .setOngoing(true)
	        .setShowWhen(false);
		}
		return this.notificationBuilder;
	}
	
    /**
     * The AudioCacheLoaderReceiver listens for results from AudioCacheLoader.
     */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver { 
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	if ("com.welradex.eminem_song3.eminem.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        		String newKey = intent.getStringExtra("com.welradex.eminem_song3.eminem.extra.FILENAME");
            	if ((newKey == null) || (newKey.length() <= 0)) return;
            	
        		boolean deleteCache = intent.getBooleanExtra("com.welradex.eminem_song3.eminem.extra.MERGE_AND_DELETE", false);
        		// Merge the loaded cache into the current one and delete its file.
        		if (deleteCache) {
        			boolean isSuccess = false;
        			// Merge and delete: the loaded map absorbs the current map, becomes the
        			// current map under currentKey, and its own file is deleted. Nothing happens,
        			// and no LOADED is sent, if the name is the current one or is not registered.
        			if ((newKey.length() > 0) && (!newKey.equals(currentKey))) {
        				AudioCacheMap otherCache = AudioCacheService.getCache(newKey);
    	        		if (otherCache != null) {
    	        			otherCache.deleteListener = deleteListener;
    	        			otherCache.statusListener = statusListener;
    	        			// Set the current cache to the new cache, merging with the previous cache if necessary.
    	        			if ((otherCache != currentCache) && (currentCache != null)) otherCache.merge(currentCache); 
    	        			currentCache = otherCache;
    	        			AudioCacheService.registerCache(currentKey, currentCache);
    	        	    	// getFileStreamPath() resolves the name inside the app's private files
    	        	    	// directory.
    	        	    	File toDelete = getFileStreamPath(newKey); final String toDeletePath = toDelete.getAbsolutePath();
    	        	    	if (toDelete.exists()) {
    	        	    		new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
    	        	    			@Override
    	        	    			public final void onDeleteFinished(boolean success) { if (!success) broadcastErrorMessage("", getString(R.string.unable_to_delete_file, toDeletePath)); } } )
    	        	    			.execute(toDeletePath);
    	        	    	}
    	        			// Marking the name as not found makes mergeCache() skip it from now
    	        			// on. The registry entry is dropped so the merged file name no longer
    	        			// resolves.
    	        			markNotFound(AudioCacheService.this, newKey);
    	                    if ((newKey != null) && (newKey.length() > 0)) {
    	                    	if (cacheRegistry != null) cacheRegistry.remove(newKey);
    	                    }
    	        	    	isSuccess = true;
    	        		}
    	        	}
        			if (isSuccess) {
        				// The merged result counts as unsaved, so the next saveCurrentCache()
        				// writes it.
        				AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
        				broadcastLoaded(newKey);
        			}
        			return;
        		}
        		
        		// Only the current cache is handled here.
        		if (!newKey.equals(currentKey)) {
        			if (newKey.equals(AudioCacheService.this.loadingFileName)) AudioCacheService.this.loadingFileName = "";
        			return;
        		}
        		
    			// This only runs for the current name. switchCache() re-attaches the listeners to
    			// the registered map and merges the old map in when the two are different objects.
    			switchCache(newKey, true);
    			// If this cache was pending a load, then remove it as pending.
    			if (newKey.equals(pendingLoadKey)) pendingLoadKey = "";
	        	AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
				broadcastLoaded(newKey);
				AudioCacheService.this.loadingFileName = "";
				return;
        	}
        	
        	if ("com.welradex.eminem_song3.eminem.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            	String fileName = intent.getStringExtra("com.welradex.eminem_song3.eminem.extra.FILENAME");
            	if ((fileName != null) && (fileName.equals(AudioCacheService.this.loadingFileName))) {
            		broadcastCancelled(fileName);
            		AudioCacheService.this.loadingFileName = "";
            	}
            	return;
        	}
        	
        	if ("com.welradex.eminem_song3.eminem.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        		// The cache file could not be found. If this message relates to a cache that we are waiting for, 
        		// send an error message and reset the loadingFileName to "".
        		String fileName = intent.getStringExtra("com.welradex.eminem_song3.eminem.extra.FILENAME");
        		// A missing file for a merge is only remembered. No error is broadcast, and
        		// loadingFileName, which merges do not set, is left alone.
        		boolean deleteCache = intent.getBooleanExtra("com.welradex.eminem_song3.eminem.extra.MERGE_AND_DELETE", false);
        		// Remember that a cache to be merged does not exist.
        		if (deleteCache) {
        			markNotFound(AudioCacheService.this, fileName);
        			return;
        		}
            	if ((fileName == null) || (!fileName.equals(AudioCacheService.this.loadingFileName))) return;

            	broadcastError();
        		loadingFileName = "";
        		return;
        	}

        	if ("com.welradex.eminem_song3.eminem.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        		// The cache could not be loaded. If this message relates to a cache that we are 
        		// waiting for, send an error message and reset the loadingFileName to "".
        		String fileName = intent.getStringExtra("com.welradex.eminem_song3.eminem.extra.FILENAME");
        		// Merge errors are dropped without a broadcast.
        		boolean deleteCache = intent.getBooleanExtra("com.welradex.eminem_song3.eminem.extra.MERGE_AND_DELETE", false);
        		// Errors while merging are ignored.
        		if (deleteCache) return;
            	if ((fileName == null) || (!fileName.equals(AudioCacheService.this.loadingFileName))) return;

            	broadcastError();
        		loadingFileName = "";
        		return;
        	}
        }
	}
	
	/**
	 * The AudioCacheUpdaterReceiver listens for broadcasts from the AudioCacheUpdater class.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	if ("com.welradex.eminem_song3.eminem.AudioCacheUpdater.broadcast.SAVED".equals(action)) { 
        		String key = intent.getStringExtra("com.welradex.eminem_song3.eminem.extra.KEY");
        		if ((key != null) && (key.length() > 0)) {
        			String path = intent.getStringExtra("com.welradex.eminem_song3.eminem.extra.PATH");
        	    	
        	    	boolean autoplay = intent.getBooleanExtra("com.welradex.eminem_song3.eminem.extra.AUTOPLAY", false);
	    			if (autoplay) {
	    			    PendingIntent autoplayIntent = intent.getParcelableExtra("com.welradex.eminem_song3.eminem.extra.AUTOPLAY_INTENT");
	    			    try { if (autoplayIntent != null) autoplayIntent.send(); } catch (PendingIntent.CanceledException e) { }
	    			}
	    			
	    			// A pending download is finished now.
	    			if (isPending(key)) {
	    				// The downloader receiver hands off to the updater without settling the
	    				// count when the result belongs to another cache. This branch settles it
	    				// and fires the autoplay intent that was carried along.
	    				AudioCacheService.this.removePending(key);
	    				broadcastDownloaded(key, path);
	    				AudioCacheService.this.activeDownloadCount--;
	    	        	if (AudioCacheService.this.activeDownloadCount <= 0) {
	    	        		AudioCacheService.this.activeDownloadCount = 0; 
	    	            	AudioCacheService.this.saveCurrentCache();
	    	            	AudioCacheService.this.stopForeground(true);
	    	            }
	    			} else {
	    		     	broadcastDownloaded(key, path);
	    			}
        		}
        		return;
        	}

    		// Cancelled.
        	if ("com.welradex.eminem_song3.eminem.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        		// Cancel or error from the updater only settles the count of a pending download.
        		// The item's status is not touched.
        		String key = intent.getStringExtra("com.welradex.eminem_song3.eminem.extra.KEY");
        		// If we were doing a download, consider it complete.
        		if ((key != null) && (key.length() > 0) && (isPending(key))) {
        			AudioCacheService.this.removePending(key);
    	    		AudioCacheService.this.activeDownloadCount--;
    	    		if (AudioCacheService.this.activeDownloadCount <= 0) {
    	    			AudioCacheService.this.activeDownloadCount = 0; 
    	            	AudioCacheService.this.saveCurrentCache();
    	            	AudioCacheService.this.stopForeground(true);
    	            }
        		}
        		return;
        	}
        	
        	// Error on the AudioCacheUpdater side. 
        	if ("com.welradex.eminem_song3.eminem.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        		String key = intent.getStringExtra("com.welradex.eminem_song3.eminem.extra.KEY");
        		// If we were doing a download, consider it complete.
        		if ((key != null) && (key.length() > 0) && (isPending(key))) {
        			AudioCacheService.this.removePending(key);
    	    		AudioCacheService.this.activeDownloadCount--;
    	    		if (AudioCacheService.this.activeDownloadCount <= 0) {
    	    			AudioCacheService.this.activeDownloadCount = 0; 
	    	        	AudioCacheService.this.saveCurrentCache();
	    	        	AudioCacheService.this.stopForeground(true);
	    			}
        		}
        		return;
        	}
        }
    }
	
}
