package com.welradex.eminem_song3.eminem;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY as downloaded at PATH in the cache AUDIO_CACHE_FILENAME, the registered
 * one or else the one in its file, and saves that cache; in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String PREFIX = "com.welradex.eminem_song3.eminem.AudioCacheUpdater.";
	private static final String EXTRA = "com.welradex.eminem_song3.eminem.extra.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!(PREFIX + "action.SET_DOWNLOADED").equals(intent.getAction())) return;
		String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		// The result carries the KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT of the request.
		Intent result = new Intent(PREFIX + "broadcast.SAVED");
		try {
			AudioCacheMap cache = AudioCacheService.getCache(fileName);
			if (cache == null) cache = AudioCacheLoader.read(this, fileName);
			cache.setLocalPath(key, intent.getStringExtra(EXTRA + "PATH"));
			cache.setDownloaded(key, true);
			cache.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
			AudioCacheSaver.write(this, fileName, cache);
		} catch (IOException e) {
			result.setAction(PREFIX + "broadcast.ERROR");
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
