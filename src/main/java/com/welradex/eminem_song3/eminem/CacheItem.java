package com.welradex.eminem_song3.eminem;

import java.io.Serializable;

/**
 * One cached audio file. Its key is the remote address that it is downloaded from.
 */
public class CacheItem implements Serializable {
	public enum CacheItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public final String key;
	public String name = "";
	public String localPath = "";
	public boolean downloaded;
	public CacheItemStatus status = CacheItemStatus.READY;
	public int value;

	CacheItem(String key) {
		this.key = key;
	}

	static CacheItem empty() {
		return new CacheItem("");
	}
}
