/*
 * Writes a registered in-memory cache back to the file of the same name, once it has checked that
 * the cache exists and that the request was not cancelled.
 */
package com.pelrilia.evietamalamp3offlinelengkap;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache that AudioCacheService registered as FILENAME to that file of the app's files
 * folder. Reports SAVED, CANCELLED or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends WorkerService {

	public AudioCacheSaver() {
		super("AudioCacheSaver", true);
	}

	@Override
	Intent handle(Intent request) throws IOException {

		String filename = request.getStringExtra(EXTRA + "FILENAME");
		AudioCacheMap cache = AudioCacheService.getCache(filename);

		if(cache == null) {
			// An unregistered name is an error rather than an empty map, so it never overwrites
			// its file.
			throw new IOException("No cache is registered as " + filename);
		}

		if(cancelled) {
			return result("CANCELLED", request);
		}

		writeCache(filename, cache);

		return result("SAVED", request);

	}

}
