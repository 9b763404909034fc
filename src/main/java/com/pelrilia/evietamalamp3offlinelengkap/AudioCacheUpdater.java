/*
 * Marks one key downloaded in a cache file on disk. It reads the file or starts an empty map,
 * changes that key in memory, and writes the whole map back.
 */
package com.pelrilia.evietamalamp3offlinelengkap;

import android.content.Intent;

import java.io.IOException;

/**
 * Records a finished download in a saved cache that is not the current one: action
 * SET_DOWNLOADED marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which it
 * creates if there is none. Reports SAVED, CANCELLED or ERROR, with the request's extras (KEY,
 * PATH, AUTOPLAY, AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends WorkerService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater", true);
	}

	@Override
	Intent handle(Intent request) throws IOException {

		String filename = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		// KEY must be non-null, since the map's ConcurrentHashMap rejects null keys.
		String key = request.getStringExtra(EXTRA + "KEY");

		// With no file yet, the file written below holds just this key.
		AudioCacheMap cache = getFileStreamPath(filename).exists() ? readCache(filename) : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

		cache.setPath(key, request.getStringExtra(EXTRA + "PATH"));
		cache.setDownloaded(key, true);
		cache.setStatus(key, CacheItem.Status.DOWNLOADED);

		// Checked after the in-memory change but before writing, so a cancelled update leaves the
		// file as it was.
		if(cancelled) {
			return result("CANCELLED", request);
		}

		writeCache(filename, cache);

		return result("SAVED", request);

	}

}
