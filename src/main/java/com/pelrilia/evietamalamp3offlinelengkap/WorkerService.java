/*
 * Gives the app's worker services one request loop: each intent goes to handle on the worker
 * thread, an IOException becomes an ERROR result that carries its message, and onHandleIntent
 * sends whatever comes back as a local broadcast. onDestroy sets cancelled, which subclasses read
 * while they work, so stopping a service stops its current request early. readCache and writeCache
 * move an AudioCacheMap to and from a file in the app's private files folder.
 */
package com.pelrilia.evietamalamp3offlinelengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the services that AudioCacheService starts for work off the main thread. Requests are
 * handled one at a time on a worker thread, and each one's result goes out as a local broadcast
 * named com.pelrilia.evietamalamp3offlinelengkap.[service].broadcast.[result], with the request's
 * extras; a failed one is ERROR, with ERROR_MESSAGE. A service that is stopped while it works
 * cancels what it was doing.
 */
abstract class WorkerService extends IntentService {

	static final String EXTRA = "com.pelrilia.evietamalamp3offlinelengkap.extra.";

	/**
	 * Volatile because onDestroy sets it on the main thread while handle reads it on the worker
	 * thread.
	 */
	volatile boolean cancelled;

	/**
	 * Set for services started with startForegroundService, which must show a notification while
	 * they run.
	 */
	private final boolean foreground;

	WorkerService(String name, boolean foreground) {

		super(name);
		this.foreground = foreground;

	}

	/**
	 * Does the work of one request and returns its result broadcast.
	 */
	abstract Intent handle(Intent request) throws IOException;

	@Override
	protected void onHandleIntent(Intent request) {

		Intent result;

		try {
			result = handle(request);
		} catch(IOException e) {
			result = result("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
		}

		send(result);

	}

	@Override
	public void onCreate() {

		super.onCreate();

		// Each service has its own notification id
		if(foreground) {
			startForeground(getClass().getName().hashCode(), new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).build());
		}

	}

	@Override
	public void onDestroy() {

		cancelled = true;
		super.onDestroy();

	}

	final Intent result(String name, Intent request) {

		// The request's extras are copied in so a receiver can tell which request a result
		// answers; for example, a FileDownloader "DOWNLOADED" result becomes
		// com.pelrilia.evietamalamp3offlinelengkap.FileDownloader.broadcast.DOWNLOADED.
		// CATEGORY_DEFAULT is added because an IntentFilter matches only when it lists every
		// category of the intent, and the receivers register that category.
		return new Intent("com.pelrilia.evietamalamp3offlinelengkap." + getClass().getSimpleName() + ".broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);

	}

	final void send(Intent intent) {
		// LocalBroadcastManager delivers only within this process, on the main thread.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	final AudioCacheMap readCache(String filename) throws IOException {

		// A missing file throws FileNotFoundException, an IOException, which onHandleIntent turns
		// into an ERROR result unless the subclass catches it first.
		try(InputStream in = openFileInput(filename)) {
			return AudioCacheMap.read(in);
		}

	}

	final void writeCache(String filename, AudioCacheMap cache) throws IOException {

		// MODE_PRIVATE replaces what the file held; the stream is closed even when write throws.
		try(OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
			cache.write(out);
		}

	}

}
