package com.welradex.eminem_song3.eminem;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The items of one audio cache, by key. At most size downloaded files are kept: past that, the
 * file that was downloaded first is deleted. The map is saved whole, with the directory of its files.
 */
public class AudioCacheMap implements Serializable {
	/**
	 * Told when the map has deleted a downloaded file to stay within its size.
	 */
	interface CacheDeleteListener {
		void onDeleted(String key, String fileName, boolean isSuccess);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	transient CacheListener.StatusListener statusListener;
	transient CacheDeleteListener deleteListener;

	private final int size;
	private final String directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "eminem_song3").getPath();
	// An item that is downloaded moves to the end, so the downloaded items stand oldest first.
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

	AudioCacheMap(int size, CacheDeleteListener deleteListener) {
		this.size = size;
		this.deleteListener = deleteListener;
	}

	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem(key);
			items.put(key, item);
		}
		return item;
	}

	synchronized boolean containsItem(String key) {
		return items.containsKey(key);
	}

	synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return (item != null) ? item : CacheItem.empty();
	}

	String getItemName(String key) {
		return getItem(key).name;
	}

	CacheItem.CacheItemStatus getStatus(String key) {
		return getItem(key).status;
	}

	void setStatus(String key, CacheItem.CacheItemStatus status) {
		synchronized (this) {
			item(key).status = status;
		}
		CacheListener.StatusListener listener = statusListener;
		if (listener != null) listener.onStatusChanged(key, status);
	}

	boolean isDownloaded(String key) {
		return getItem(key).downloaded;
	}

	void setDownloaded(String key, boolean downloaded) {
		synchronized (this) {
			CacheItem item = item(key);
			item.downloaded = downloaded;
			if (downloaded) {
				items.remove(key);
				items.put(key, item);
			}
		}
		if (downloaded) trim();
	}

	String getLocalPath(String key) {
		return getItem(key).localPath;
	}

	synchronized void setLocalPath(String key, String path) {
		CacheItem item = item(key);
		item.localPath = path;
		item.name = new File(path).getName();
	}

	synchronized void setItemValue(String key, int value) {
		item(key).value = value;
	}

	void setItemValue(String key, int value, CacheItem.CacheItemStatus status) {
		setItemValue(key, value);
		setStatus(key, status);
	}

	String getDirectory() {
		return directory;
	}

	/**
	 * @return a path in the directory, named after the key's file, that no file and no item uses yet
	 */
	synchronized String createLocalPath(String key) {
		String name = Uri.parse(key).getLastPathSegment();
		File file = new File(directory, name);
		for (int i = 1; file.exists() || isUsed(file.getPath()); i++) {
			file = new File(directory, i + "_" + name);
		}
		return file.getPath();
	}

	private boolean isUsed(String path) {
		for (CacheItem item : items.values()) {
			if (path.equals(item.localPath)) return true;
		}
		return false;
	}

	/**
	 * Takes in the other map's items that this map lacks or has not downloaded.
	 */
	void merge(AudioCacheMap other) {
		List<CacheItem> others;
		synchronized (other) {
			others = new ArrayList<CacheItem>(other.items.values());
		}
		synchronized (this) {
			for (CacheItem item : others) {
				CacheItem own = items.get(item.key);
				if ((own == null) || (!own.downloaded && item.downloaded)) items.put(item.key, item);
			}
		}
		trim();
	}

	/**
	 * Deletes the oldest downloaded files past the size of the map.
	 */
	private void trim() {
		List<CacheItem> removed = new ArrayList<CacheItem>();
		synchronized (this) {
			int excess = -size;
			for (CacheItem item : items.values()) {
				if (item.downloaded) excess++;
			}
			for (CacheItem item : items.values()) {
				if (excess <= 0) break;
				if (item.downloaded) {
					item.downloaded = false;
					removed.add(item);
					excess--;
				}
			}
		}
		for (CacheItem item : removed) {
			boolean isSuccess = new File(item.localPath).delete();
			setStatus(item.key, CacheItem.CacheItemStatus.READY);
			CacheDeleteListener listener = deleteListener;
			if (listener != null) listener.onDeleted(item.key, item.localPath, isSuccess);
		}
	}
}
