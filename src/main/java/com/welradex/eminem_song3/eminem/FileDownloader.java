/*
 * onStartCommand runs on the main thread as each intent arrives, while onHandleIntent runs queued
 * requests one at a time on the worker thread. This lets a CANCEL record its time in cancelTimes
 * before a queued request starts, or while one is copying. A request counts as cancelled when its
 * TIMESTAMP is no later than the cancel time recorded for its FROM_URI. It is checked before the
 * start, after each buffer, and after the copy.
 */
package com.welradex.eminem_song3.eminem;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S) and reports through local broadcasts, each of which
 * carries the extras of its request. The action CANCEL cancels the download of FROM_URI that was
 * asked for at or before its TIMESTAMP, queued or running.
 */
public class FileDownloader extends IntentService {
	private static final String PREFIX = "com.welradex.eminem_song3.eminem.FileDownloader.";
	private static final String EXTRA = "com.welradex.eminem_song3.eminem.extra.";

	/**
	 * The main thread writes this map and the worker thread reads it, hence the concurrent map.
	 * There is one time per FROM_URI, and a newer cancel replaces the older.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
	private LocalBroadcastManager localBroadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
			// A CANCEL without TIMESTAMP stores Long.MAX_VALUE, which covers every request for
			// that URI, including later ones.
			cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
		}
		// The CANCEL intent is still queued by super, and onHandleIntent drops it because it has
		// an action.
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(Intent request) {
		Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
		// A request without TIMESTAMP counts as 0. With a cancel at 500, a request at 400 is
		// cancelled and one at 600 is not.
		return (cancelTime != null) && (cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0L));
	}

	private Intent broadcast(Intent request, String name) {
		Intent intent = new Intent(PREFIX + "broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's extras are copied so receivers can match the broadcast by FROM_URI or
		// TO_PATH.
		intent.putExtras(request);
		return intent;
	}

	/**
	 * Only intents without an action are downloads.
	 */
	@Override
	protected void onHandleIntent(Intent request) {
		// Cancelling is done in onStartCommand().
		if ((request == null) || (request.getAction() != null)) return;
		if (isCancelled(request)) {
			localBroadcastManager.sendBroadcast(broadcast(request, "CANCELLED"));
			return;
		}
		File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
		// An existing target without OVERWRITE is reported DOWNLOADED without contacting the
		// server.
		if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
			localBroadcastManager.sendBroadcast(broadcast(request, "DOWNLOADED"));
			return;
		}
		localBroadcastManager.sendBroadcast(broadcast(request, "DOWNLOADING"));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
			String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			// Any status outside 200–299 takes the ERROR path, for example "HTTP 404 Not Found".
			if ((code / 100) != 2) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			// "audio/mpeg; charset=x" becomes "audio/mpeg". A missing type becomes the text
			// "null".
			String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
			ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if ((unacceptable != null) && unacceptable.contains(type)) throw new IOException("Refused type " + type);
			// This is -1 when the server gives no length, and it is passed on as TOTAL_BYTES.
			long totalBytes = connection.getContentLengthLong();
			long bytesRead = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
				byte[] buffer = new byte[65536];
				// A chunk read after the cancel is recorded is not written.
				for (int count; ((count = in.read(buffer)) != -1) && !isCancelled(request); ) {
					out.write(buffer, 0, count);
					bytesRead += count;
					// One PROGRESS broadcast is sent per buffer read, carrying the running total.
					localBroadcastManager.sendBroadcast(broadcast(request, "PROGRESS")
							.putExtra(EXTRA + "PROGRESS_BYTES", bytesRead).putExtra(EXTRA + "TOTAL_BYTES", totalBytes));
				}
			}
			// Checking again tells a cancel apart from the end of the stream, and the partial file
			// is removed.
			if (isCancelled(request)) {
				target.delete();
				localBroadcastManager.sendBroadcast(broadcast(request, "CANCELLED"));
				return;
			}
			localBroadcastManager.sendBroadcast(broadcast(request, "DOWNLOADED"));
		} catch (IOException e) {
			// This removes the partial file. With OVERWRITE it also removes the file that was
			// there before.
			target.delete();
			localBroadcastManager.sendBroadcast(broadcast(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
		} finally {
			if (connection != null) connection.disconnect();
		}
	}
}
