/*
 * Serializes the cache that AudioCacheService returns for a file name into the app-private file of
 * that name, then broadcasts SAVED or ERROR carrying that file name. The service runs in the
 * foreground with the notification built by foregroundNotification, which AudioCacheUpdater also
 * shows. That updater also calls write() directly.
 */
package com.welradex.eminem_song3.eminem;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the cache registered under FILENAME to the app's file of that name, in the foreground.
 */
public class AudioCacheSaver extends IntentService {
	private static final String PREFIX = "com.welradex.eminem_song3.eminem.AudioCacheSaver.broadcast.";
	private static final String FILENAME = "com.welradex.eminem_song3.eminem.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The notification of the cache services that are started in the foreground.
	 */
	static Notification foregroundNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build();
	}

	static void write(Context context, String fileName, AudioCacheMap cache) throws IOException {
		try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
			// Holding the cache's lock during writeObject keeps AudioCacheMap's synchronized
			// setters from changing the item map mid-serialization. Without it the write could
			// throw ConcurrentModificationException or save an inconsistent map.
			synchronized (cache) {
				out.writeObject(cache);
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_notification, foregroundNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(FILENAME);
		Intent result = new Intent(PREFIX + "SAVED");
		try {
			write(this, fileName, AudioCacheService.getCache(fileName));
		} catch (IOException e) {
			result.setAction(PREFIX + "ERROR");
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(FILENAME, fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
