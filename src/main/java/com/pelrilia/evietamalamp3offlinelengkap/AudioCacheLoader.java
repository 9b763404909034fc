/*
 * Turns a saved cache file into the registered in-memory cache for that filename, in a fixed
 * order: check that the file exists, read it, check for cancellation, then register it.
 */
package com.pelrilia.evietamalamp3offlinelengkap;

import android.content.Intent;

import java.io.IOException;

/**
 * Reads the saved cache file FILENAME of the app's files folder and registers it with
 * AudioCacheService under that name. Reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, each with
 * FILENAME and MERGE_AND_DELETE as they were asked.
 */
public class AudioCacheLoader extends WorkerService {

	public AudioCacheLoader() {
		super("AudioCacheLoader", false);
	}

	@Override
	Intent handle(Intent request) throws IOException {

		String filename = request.getStringExtra(EXTRA + "FILENAME");

		if(!getFileStreamPath(filename).exists()) {
			return result("FILE_NOT_FOUND", request);
		}

		AudioCacheMap cache = readCache(filename);

		if(cancelled) {
			return result("CANCELLED", request);
		}

		// Reached only after a read that was not cancelled, so an IOException from readCache
		// leaves the previously registered cache in place.
		AudioCacheService.registerCache(filename, cache);

		return result("LOADED", request);

	}

}
