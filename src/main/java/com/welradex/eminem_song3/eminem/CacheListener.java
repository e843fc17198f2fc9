package com.welradex.eminem_song3.eminem;

/**
 * Listens to a cache of audio files.
 */
public interface CacheListener {
	/**
	 * Told when the status of a cached item changes.
	 */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheItemStatus status);
	}
}
