/*
 * One callback that receives an item's key and the status just given to it.
 */
package com.pelrilia.evietamalamp3offlinelengkap;

/**
 * Told by an AudioCacheMap whenever an item's status is set.
 */
public interface StatusCallback {

	void onStatusChanged(String key, CacheItem.Status status);

}
