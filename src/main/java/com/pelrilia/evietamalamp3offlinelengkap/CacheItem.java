/*
 * A mutable record that AudioCacheMap fills field by field, through its setters and its read
 * method.
 */
package com.pelrilia.evietamalamp3offlinelengkap;

/**
 * One entry of an AudioCacheMap: the file that holds a source URI's audio, whether it is
 * downloaded, how far its download has come, and its status.
 */
public class CacheItem {

	public enum Status {
		QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
	}

	/**
	 * A new item is READY, not downloaded, at progress 0, and keeps an empty path until setPath.
	 */
	String path = "";
	boolean downloaded;
	int progress;
	Status status = Status.READY;

	/**
	 * A placeholder for a key that has no entry.
	 */
	public static CacheItem empty() {

		return new CacheItem();

	}

}
