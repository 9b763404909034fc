/*
 * An AsyncTask that deletes the given paths in doInBackground and passes one combined result to
 * its callback in onPostExecute.
 */
package com.pelrilia.evietamalamp3offlinelengkap;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells its callback on the main thread whether every one
 * of them was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface FileDeleteCallback {
		void onDeleteResult(boolean success);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {

		boolean success = true;

		for(String path : paths) {
			// &= does not short-circuit, so every path is tried even after a failure; a file that
			// doesn't exist counts as a failure because delete returns false.
			success &= new File(path).delete();
		}

		return success;

	}

	@Override
	protected void onPostExecute(Boolean success) {

		// The callback must be non-null, and it is called even when some deletes failed.
		callback.onDeleteResult(success);

	}

}
