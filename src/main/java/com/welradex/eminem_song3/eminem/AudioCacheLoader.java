/*
 * Loads a serialized audio cache from an app-private file on a worker thread, registers it with
 * AudioCacheService under the file's name, and broadcasts the outcome locally. read() deserializes
 * the file and turns class or type mismatches into IOException, so callers handle one failure
 * type. onHandleIntent chooses the broadcast action by which exception, if any, was thrown.
 */
package com.welradex.eminem_song3.eminem;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the app's file FILENAME into a new cache and registers the cache under that name.
 */
public class AudioCacheLoader extends IntentService {
	private static final String PREFIX = "com.welradex.eminem_song3.eminem.AudioCacheLoader.broadcast.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	static AudioCacheMap read(Context context, String fileName) throws IOException {
		try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
			return (AudioCacheMap)in.readObject();
		} catch (ClassNotFoundException | ClassCastException e) {
			throw new IOException(e);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.welradex.eminem_song3.eminem.extra.FILENAME");
		// The result carries the FILENAME and MERGE_AND_DELETE of the request.
		Intent result = new Intent(PREFIX + "LOADED");
		try {
			AudioCacheService.registerCache(fileName, read(this, fileName));
		} catch (FileNotFoundException e) {
			// FileNotFoundException is caught before IOException because it is a subclass; in the
			// other order a missing file would be reported as ERROR.
			result.setAction(PREFIX + "FILE_NOT_FOUND");
		} catch (IOException e) {
			result.setAction(PREFIX + "ERROR");
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
