/*
 * Keeps the cache map of one selected MP3 file as the current cache and coordinates the background
 * services that fill, save and load it. Download requests go to FileDownloader, saves to
 * AudioCacheSaver, loads to AudioCacheLoader, and downloads for a file that is no longer selected
 * go to AudioCacheUpdater. Each of those services reports back through local broadcasts handled by
 * the four inner receivers, which update the current cache and re-announce results under
 * AudioCache broadcast actions. savingFilename, loadingFilename and queuedFilename order the work:
 * a load requested during a save is queued and started when the saver reports that save's outcome.
 * A foreground notification is held while activeDownloadCount counts running downloads, and when
 * it drops to zero changed data is saved and the foreground state is left.
 */
package com.pelrilia.evietamalamp3offlinelengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Driven by action intents in onStartCommand and also bindable through ServiceBinder, so clients
 * can call the public methods directly.
 */
public class AudioCacheService extends Service implements CacheStatusListener {

	/**
	 * Obtained in onCreate and used to replace the download notification with progress updates.
	 */
	private NotificationManager notificationManager;
	/**
	 * Built once by getNotificationBuilder and reused, so each progress update changes the same
	 * notification.
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Incremented once per started download by startForegroundNotification and decremented when a
	 * counted download ends. Reaching zero or below resets it to 0, runs saveIfChanged and calls
	 * stopForeground.
	 */
	private int activeDownloadCount;

	/**
	 * Stamped by statusListener and by completed loads or merges, then compared with lastSaveTime
	 * in hasUnsavedChanges.
	 */
	private long lastChangeTime;

	/**
	 * Set only when the saver confirms the file in savingFilename was written, to the time that
	 * save was started, so changes made while it was writing still count as unsaved.
	 */
	private long lastSaveTime;

	LocalBroadcastManager localBroadcastManager;
	private StatusCallback externalListener;
	/**
	 * Each receiver is created and registered in onCreate only while its field is null, then
	 * unregistered and nulled in onDestroy, so no receiver is registered twice.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	// Map of all caches to files that have been loaded, using the
	// .mp3 audio filename as key
	private static Map<String, AudioCacheMap> cacheRegistry;

	/**
	 * Capacity passed to every AudioCacheMap this service creates.
	 */
	static int defaultCacheSize() {

		return 1024;

	}

	/**
	 * Filename of currently selected MP3 cache, which is identical to the MP3
	 * filename.
	 */
	String currentFilename = "";

	/**
	 * MP3 filename for a cache load operation that was queued, waiting for the
	 * save command of the previous cache to complete.
	 */
	private String queuedFilename = "";

	/**
	 * MP3 filename that is in the process of saving.
	 */
	private String savingFilename;

	/**
	 * MP3 filename that is in the process of loading.
	 */
	private String loadingFilename;

	/**
	 * Attached to each map that becomes current; turns a map's delete results into a DELETED
	 * broadcast on success or an ERROR broadcast that names the key.
	 */
	private AudioCacheMap.DeleteResultListener deleteListener = new AudioCacheMap.DeleteResultListener() {

		@Override
		public void onDeleteResult(String key, String path, boolean success) {

			if (success) {

				notifyDeleted(key, path);

			} else {

				// The message is built from a string resource with the failing path inserted.
				String message = getString(R.string.unable_to_delete_file, path);

				notifyErrorWithMessage(key, message);

			}

		}

	};

	/**
	 * Cache map of the currently selected .mp3 audio file.
	 * Currently only one at one time is loaded.
	 */
	AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);

	/**
	 * Each status change on the current map stamps lastChangeTime, so hasUnsavedChanges stays true
	 * until a save started later is confirmed, then broadcasts STATUS_CHANGE.
	 */
	private StatusCallback statusListener = new StatusCallback() {
		@Override
		public void onStatusChanged(String key, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent("com.pelrilia.evietamalamp3offlinelengkap.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status travels as its enum constant name string, with the item key under FILE.
			intent.putExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.STATUS", status.name());
			intent.putExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.FILE", key);
			localBroadcastManager.sendBroadcast(intent);

			if(externalListener != null) {
				externalListener.onStatusChanged(key, status);
			}

		}
	};

	/**
	 * Source URIs of downloads that hold a foreground count or were reported DOWNLOADING. Each
	 * removal site sets the field back to null once the set is empty, so every reader checks for
	 * null.
	 */
	private Set<String> pendingDownloads;

	public AudioCacheService() {
	}

	/**
	 * Every call adds one to the count and reposts the notification under the same id that
	 * progress updates use, so they replace it.
	 */
	private void startForegroundNotification(Notification notification) {

		++activeDownloadCount;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * A null or empty key is ignored, and a null map removes the key's entry. For example
	 * registerCache("a.mp3", null) drops the map stored for "a.mp3", and a later getCache("a.mp3")
	 * returns null.
	 */
	public static void registerCache(String key, AudioCacheMap cacheMap) {

		if (key == null || key.length() <= 0) return;

		if(cacheRegistry == null) {
			cacheRegistry = new ConcurrentHashMap<>();
		}

		if(cacheMap != null) {
			cacheRegistry.put(key, cacheMap);
		}
		else {
			cacheRegistry.remove(key);
		}

	}

	/**
	 * Writes a "notfound_" flag for the key into the private "AudioCacheService" preferences;
	 * apply writes it in the background.
	 */
	private static void markNotFound(Context context, String key) {

		if(key == null || key.length() <= 0) return;

		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

		if(prefs == null) return;

		SharedPreferences.Editor editor = prefs.edit();
		if(editor != null) {
			editor.putBoolean("notfound_" + key, true);
			editor.apply();
		}

	}

	/**
	 * Handles AudioCacheLoader results. The MERGE_AND_DELETE extra separates merge loads, whose
	 * file is folded into the current map and removed, from plain loads that select a cache.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {


		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if("com.pelrilia.evietamalamp3offlinelengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {

				String filename = intent.getStringExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.FILENAME");

				if(filename == null || filename.length() <= 0) return;

				boolean isMerge = intent.getBooleanExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.MERGE_AND_DELETE", false);

				if(isMerge) {

					// Merge the loaded cache into the current one,
					// then discard the loaded file

					boolean changed = false;

					// A merge of the file that is already selected is skipped, so nothing changes
					// and no LOADED broadcast is sent.
					if(!filename.equals(currentFilename)) {

						// Uses the map registered under the loaded filename. With no entry the
						// broadcast has no effect.
						AudioCacheMap cache = getCache(filename);
						if(cache != null) {

							// The incoming map takes this service's listeners, so its status
							// changes and deletes reach the broadcasts once it is current.
							cache.deleteListener = deleteListener;
							cache.statusListener = statusListener;

							if(cache != currentCache && currentCache != null) {
								// Merge old changes
								cache.merge(currentCache);
							}

							currentCache = cache;

							// The merged map is stored under currentFilename, so
							// getCache(currentFilename) now returns it, while the loaded
							// filename's own entry is removed below.
							registerCache(currentFilename, currentCache);

							// Do NOT start saver

							// Since we are merging, discard the cache file
							File f = getFileStreamPath(filename);
							// The file lives in the app's private files directory. It is deleted
							// in a background task whose result is not used.
							String path = f.getAbsolutePath();
							if(f.exists()) {
								FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
									@Override
									public void onDeleteResult(boolean success) {
									}
								});

								task.execute(path);
							}

							markNotFound(AudioCacheService.this, filename);

							if(cacheRegistry != null) {
								cacheRegistry.remove(filename);
							}

							changed = true;
						}

					}

					// Stamping lastChangeTime marks the merged content as unsaved, so the next
					// saveIfChanged writes it under the current filename.
					if(changed) {
						// Mark unsaved changes and report the load
						lastChangeTime = System.currentTimeMillis();
						notifyLoaded(filename);
					}

				}
				else {

					// A plain load is applied only for the file that is selected now. A result for
					// a file the selection has moved away from is dropped.
					if(filename.equals(currentFilename)) {

						// merge=true makes the registered map current and folds the previous
						// current map into it when they differ. If the registry has no map,
						// selectCache creates an empty one; its loadCache call does nothing while
						// loadingFilename still names this file.
						selectCache(filename, true);

						if(filename.equals(queuedFilename)) {
							queuedFilename = "";
						}

						// Stamped so a later saveIfChanged writes the selected map back, since
						// after merging it can hold changes the file lacks.
						lastChangeTime = System.currentTimeMillis();
						notifyLoaded(filename);
						loadingFilename = "";
					}
					else if(filename.equals(loadingFilename)) {
						// Cleared for a dropped result too, so a later load of that file is not skipped.
						loadingFilename = "";
					}

				}

			}
			else if("com.pelrilia.evietamalamp3offlinelengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				// Only a cancel for the load in progress is reported and clears loadingFilename;
				// others are ignored.
				String filename = intent.getStringExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.FILENAME");
				if(filename != null && filename.equals(loadingFilename)) {
					notifyCancelled(filename);
					loadingFilename = "";
				}

			}
			else if("com.pelrilia.evietamalamp3offlinelengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

				String filename = intent.getStringExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.FILENAME");

				boolean isMerge = intent.getBooleanExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.MERGE_AND_DELETE", false);

				// For a merge load, a missing file sends no error; the file is only flagged as not
				// found.
				if(isMerge) {

					// No saved cache was found to merge; remember that

					markNotFound(AudioCacheService.this, filename);

				}
				else {

					if(filename != null && filename.equals(loadingFilename)) {
						notifyError();
						loadingFilename = "";
					}

				}

			}
			else if("com.pelrilia.evietamalamp3offlinelengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {

				String filename = intent.getStringExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.FILENAME");
				boolean isMerge = intent.getBooleanExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.MERGE_AND_DELETE", false);

				// Errors from merge loads are ignored and leave loadingFilename unchanged.
				if(!isMerge) {
					if(filename != null && filename.equals(loadingFilename)) {
						notifyError();
						loadingFilename = "";
					}
				}

			}

		}


	}

	/**
	 * All three saver outcomes clear savingFilename and then start any queued load. Only SAVED
	 * moves lastSaveTime, so after a cancel or error the changes still count as unsaved.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {


		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if("com.pelrilia.evietamalamp3offlinelengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {

				String filename = intent.getStringExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.FILENAME");

				// A result for a file that is no longer savingFilename, because a save of another
				// file started since, is ignored.
				if(filename != null && filename.equals(savingFilename)) {

					// A missing TIMESTAMP gives 0, so any change stamped later still counts as
					// unsaved.
					lastSaveTime = intent.getLongExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.TIMESTAMP", 0L);
					localBroadcastManager.sendBroadcast(new Intent("com.pelrilia.evietamalamp3offlinelengkap.AudioCache.broadcast.SAVED").addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.FILENAME", filename));
					savingFilename = "";

					if(queuedFilename != null && queuedFilename.length() > 0) {
						// savingFilename was cleared just above, so loadCache now starts the
						// loader instead of queueing again.
						loadCache(queuedFilename);
						queuedFilename = "";
					}

				}
			}
			else if("com.pelrilia.evietamalamp3offlinelengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

				String filename = intent.getStringExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.FILENAME");

				if(filename != null && filename.equals(savingFilename)) {
					notifyCancelled(filename);
					savingFilename = "";

					if(queuedFilename != null && queuedFilename.length() > 0) {
						loadCache(queuedFilename);
						queuedFilename = "";
					}

				}

			}
			else if("com.pelrilia.evietamalamp3offlinelengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {

				String filename = intent.getStringExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.FILENAME");

				if(filename != null && filename.equals(savingFilename)) {
					notifyError();
					savingFilename = "";

					if(queuedFilename != null && queuedFilename.length() > 0) {
						loadCache(queuedFilename);
						queuedFilename = "";
					}

				}

			}

		}

	}

	/**
	 * Handles AudioCacheUpdater results for downloads recorded in a cache file that is not the
	 * current one. A successful record is always announced as DOWNLOADED, and the foreground count
	 * is released only for keys still pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			String key;

			if("com.pelrilia.evietamalamp3offlinelengkap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

				key = intent.getStringExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.KEY");

				if(key == null || key.length() <= 0) return;

				String path = intent.getStringExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.PATH");

				boolean autoplay = intent.getBooleanExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.AUTOPLAY", false);

				if(autoplay) {

					// The play intent arrives with the extras copied from the downloader
					// broadcast. A cancelled PendingIntent is ignored.
					PendingIntent playIntent = intent.getParcelableExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.AUTOPLAY_INTENT");

					if(playIntent != null) {

						try {
							playIntent.send();
						} catch (PendingIntent.CanceledException e) {
						}

					}

				}

				if(isPending(key)) {

					if(pendingDownloads != null) {
						pendingDownloads.remove(key);
						if(pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					notifyDownloaded(key, path);

					// Ends this download's hold on the foreground state. The reset to 0 keeps the
					// count from going negative.
					if(--activeDownloadCount <= 0) {
						activeDownloadCount = 0;
						saveIfChanged();
						stopForeground(true);
					}

				} else {

					notifyDownloaded(key, path);

				}

			}
			else if("com.pelrilia.evietamalamp3offlinelengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

				key = intent.getStringExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.KEY");

				if(key == null || key.length() <= 0) return;

				if(isPending(key)) {

					if(pendingDownloads != null) {
						pendingDownloads.remove(key);
						if(pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					if (--activeDownloadCount <= 0) {
						activeDownloadCount = 0;
						saveIfChanged();
						stopForeground(true);
					}

				}

			}
			else if("com.pelrilia.evietamalamp3offlinelengkap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

				key = intent.getStringExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.KEY");

				if(key == null || key.length() <= 0) return;

				if(isPending(key)) {

					if(pendingDownloads != null) {
						pendingDownloads.remove(key);
						if(pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					if (--activeDownloadCount <= 0) {
						activeDownloadCount = 0;
						saveIfChanged();
						stopForeground(true);
					}

				}

			}

		}

	}


	/**
	 * Handles FileDownloader broadcasts. isCurrent says the download was started for the file that
	 * is selected now, tagged through AUDIO_CACHE_FILENAME. Events update the current map only
	 * when isCurrent is true or that map already holds the key.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {


		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			String filename = intent.getStringExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.AUDIO_CACHE_FILENAME");

			boolean isCurrent = (filename != null && filename.equals(currentFilename));

			String key;

			if("com.pelrilia.evietamalamp3offlinelengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

				// The source URI is the item key in the cache map.
				key = intent.getStringExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.FROM_URI");

				if(key == null || key.length() <= 0) return;

				if(isCurrent || currentCache.hasItem(key)) {

					String path = intent.getStringExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.TO_PATH");

					currentCache.setStatus(key, CacheItem.Status.DOWNLOADING);
					// Marks the key as pending, so its end event releases a foreground count. The
					// set ignores a key that is already there.
					addPendingDownload(key);

					localBroadcastManager.sendBroadcast(new Intent("com.pelrilia.evietamalamp3offlinelengkap.AudioCache.broadcast.DOWNLOADING").addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.FROM_URI", key).putExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.TO_PATH", path));

				}

			}

			if("com.pelrilia.evietamalamp3offlinelengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

				key = intent.getStringExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.FROM_URI");

				if(key == null || key.length() <= 0) return;

				if(isCurrent || currentCache.hasItem(key)) {

					String path = intent.getStringExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.TO_PATH");

					// Both the downloaded flag and the status are set; setting the status also
					// stamps lastChangeTime through statusListener.
					currentCache.setDownloaded(key, true);
					currentCache.setStatus(key, CacheItem.Status.DOWNLOADED);

					boolean autoplay = intent.getBooleanExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.AUTOPLAY", false);

					if(autoplay) {

						PendingIntent playIntent = intent.getParcelableExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.AUTOPLAY_INTENT");

						if(playIntent != null) {

							try {
								playIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}

						}

					}

					// Computed before the key is removed from pendingDownloads below, since that
					// removal changes isPending.
					boolean fireNotification = isPending(key) || isCurrent;

					if(pendingDownloads != null) {
						pendingDownloads.remove(key);
						if(pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					notifyDownloaded(key, path);

					if(fireNotification) {

						// Release the foreground slot held for this download

						if(--activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}

					}

				}

				// When the download belongs to another file's cache, the updater records it in
				// that file's cache. This also runs when the current map happens to hold the key.
				if(!isCurrent) {

					// Let the updater record the download in its own cache file

					String path = intent.getStringExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.TO_PATH");

					if (filename != null && !filename.isEmpty()
						&& key != null && !key.isEmpty()
						&& path != null && !path.isEmpty()) {

						Intent updaterIntent = new Intent("com.pelrilia.evietamalamp3offlinelengkap.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						// Copies every downloader extra, AUTOPLAY and AUTOPLAY_INTENT included,
						// then sets the three extras the updater reads by name.
						updaterIntent.putExtras(intent.getExtras());
						updaterIntent.putExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.AUDIO_CACHE_FILENAME", filename);
						updaterIntent.putExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.KEY", key);
						updaterIntent.putExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.PATH", path);

						// On Android O and later a service started this way must call
						// startForeground soon after it starts.
						ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);

					}

				}

			}
			else if("com.pelrilia.evietamalamp3offlinelengkap.FileDownloader.broadcast.PROGRESS".equals(action)) {

				key = intent.getStringExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.FROM_URI");

				if(key == null || key.length() <= 0) return;

				if(isCurrent || currentCache.hasItem(key)) {

					// Both values default to 0 when missing.
					long progress = intent.getLongExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.PROGRESS_BYTES", 0L);
					long max = intent.getLongExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.TOTAL_BYTES", 0L);

					String path = intent.getStringExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.TO_PATH");

					// Extract just the file name
					if(path != null) {
						// Shows only the file name. "/x/y/song.mp3" gives "song.mp3",
						// "C:\a\song.mp3" falls back to the backslash and also gives "song.mp3",
						// and a path with no separator is kept whole.
						int i = path.lastIndexOf('/');
						if(i < 0) {
							i = path.lastIndexOf('\\');
						}
						if(i >= 0) {
							path = path.substring(i+1);
						}
					}
					else {
						path = "";
					}

					// Uses the foreground notification's id, so the bar replaces the notification
					// shown when the download started.
					Notification notification = getNotificationBuilder().setContentText(path).setProgress((int)max, (int)progress, false).build();
					notificationManager.notify(R.id.audio_download_notification, notification);

				}

			}
			else if("com.pelrilia.evietamalamp3offlinelengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {

				key = intent.getStringExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.FROM_URI");

				if(key == null || key.length() <= 0) return;


				if(isCurrent || currentCache.hasItem(key)) {

					currentCache.setStatus(key, CacheItem.Status.CANCELLED);

					// The same release rule as DOWNLOADED applies, so each counted download gives
					// back exactly one count whether it ends, fails or is cancelled.
					boolean fireNotification = isCurrent || isPending(key);

					if(pendingDownloads != null) {
						pendingDownloads.remove(key);
						if(pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					if(fireNotification) {

						// Release the foreground slot held for this download

						if(--activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}

					}

				}

			}
			else if("com.pelrilia.evietamalamp3offlinelengkap.FileDownloader.broadcast.ERROR".equals(action)) {

				key = intent.getStringExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.FROM_URI");

				if(key == null || key.length() <= 0) return;

				if(isCurrent || currentCache.hasItem(key)) {

					currentCache.setStatus(key, CacheItem.Status.ERROR);

					String message = intent.getStringExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.ERROR_MESSAGE");
					// With a message the ERROR broadcast names the key; without one the generic
					// notifyError is sent.
					if(message != null && message.length() > 0) {

						notifyErrorWithMessage(key, message);

					}
					else {

						notifyError();

					}

					boolean fireNotification = isCurrent || isPending(key);

					if(pendingDownloads != null) {
						pendingDownloads.remove(key);
						if(pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					if(fireNotification) {

						// Release the foreground slot held for this download

						if(--activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}

					}

				}

			}

		}

	}

	/**
	 * Make the cache of the given MP3 file the current one, creating
	 * and loading it if needed.
	 *
	 * @param filename MP3 filename
	 */
	final void selectCache(String filename, boolean merge) {

		// The registry decides which map becomes current; currentFilename is set in both branches
		// below.
		AudioCacheMap cache = getCache(filename);

		// With no registered map, a new empty map becomes current and the loader is started. The
		// previous current map is not merged in this branch.
		if(cache == null) {

			// Create the cache data structure if needed

			currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
			currentCache.statusListener = statusListener;
			registerCache(filename, currentCache);

			// File contents may not be loaded at all
			loadCache(filename);

		}
		else {

			cache.deleteListener = deleteListener;
			cache.statusListener = statusListener;

			// Merging happens only when asked and when the maps differ, so a map is never merged
			// into itself.
			if(merge && currentCache != null && cache != currentCache) {

				// Merge old changes
				cache.merge(currentCache);

			}

			currentCache = cache;

		}

		currentFilename = filename;

	}

	/**
	 * Returns true when the key is already pending, when it is already cached with its file
	 * present, or when a download was started. Returns false for a null or empty key, a null
	 * current map, or no connectivity. For example, a cached key whose file was deleted is
	 * downloaded again unless the device is offline.
	 */
	public final boolean queueDownload(String key, boolean allow_renew, boolean autoplay, PendingIntent playIntent) {

		// isPending handles a null key, so this check can come before the key test.
		if(isPending(key)) {
			return true;
		}

		if(currentCache != null && key != null && key.length() > 0) {

			// Already downloaded: report it instead of downloading again

			if (!allow_renew && currentCache.isCached(key)) {

				String path = currentCache.getPath(key);

				// When the recorded file no longer exists, execution falls through and a new
				// download is started.
				if (new File(path).exists()) {

					currentCache.setStatus(key, CacheItem.Status.READY);

					notifyAlreadyInCache(key, path);

					return true;
				}

			}

			// Relies on ConnectivityChecker.context, which onCreate sets.
			if (ConnectivityChecker.isConnected()) {

				currentCache.setStatus(key, CacheItem.Status.QUEUED);

				// The result of mkdirs is not checked; an existing directory needs nothing.
				new File(currentCache.getDirectory()).mkdirs();

				final String acceptHeader = "audio/*";

				// A fresh path is stored in the map and then read back for TO_PATH.
				String path = currentCache.newPath(key);

				currentCache.setPath(key, path);

				// Start the file downloader in background
				Intent intent = new Intent(this, FileDownloader.class);

				intent.putExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.FROM_URI", key);
				intent.putExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.TO_PATH", currentCache.getPath(key));
				intent.putExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.ACCEPT_HEADER", acceptHeader);
				intent.putExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.AUTOPLAY", autoplay);
				// Tags the download with the file selected now, so FileDownloaderReceiver can tell
				// whether it still belongs to the current cache when it reports.
				intent.putExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.TIMESTAMP", System.currentTimeMillis());

				if(playIntent != null) {

					intent.putExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.AUTOPLAY_INTENT", playIntent);

				}

				intent.putExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.OVERWRITE", false);

				// The downloader is given text/html as a MIME type it must not accept.
				ArrayList<String> blackList = new ArrayList<String>();
				blackList.add("text/html");
				intent.putStringArrayListExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.UNACCEPTABLE_MIME_TYPES", blackList);

				// Shown and counted only for a download that starts, whose end releases it.
				startForegroundNotification(getNotificationBuilder().setContentText("").build());

				startService(intent);

				// Added after the service start. Together with the count taken above, this lets
				// the end events release this download's count.
				addPendingDownload(key);

				return true;

			}

		}

		return false;

	}

	/**
	 * Adds a pending download to the pending download set, and
	 * intializes the set if needed.
	 *
	 * @param key The source URI of the download
	 */
	private void addPendingDownload(String key) {
		if(null == pendingDownloads) {
			pendingDownloads = new ArraySet<>();
		}

		pendingDownloads.add(key);
	}

	/**
	 * For example, with "a.mp3" current, saveCache("b.mp3") saves the map registered for "b.mp3";
	 * with none registered, startSaver does nothing.
	 */
	final void saveCache(String filename) {
		// Another file's own registered cache is saved for it. With no file current, the current
		// cache is saved under the given name.
		startSaver(filename, currentFilename == null || currentFilename.length() <= 0 || currentFilename.equals(filename) ? currentCache : getCache(filename));
	}

	/**
	 * Launch saver service in background.
	 *
	 * @param filename MP3 filename
	 */
	private void startSaver(String filename, AudioCacheMap cache) {

		// Nothing is started for an empty filename, a null map, or a file that is already saving.
		if (filename != null && filename.length() > 0) {

			if (cache != null) {

				if (!filename.equals(savingFilename)) {
					// Start the AudioCacheSaver service,
					// which writes out the cache

					Intent intent = new Intent(this, AudioCacheSaver.class);

					// Registered first, so the map can be found by this filename through the
					// static registry.
					registerCache(filename, cache);

					intent.putExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.FILENAME", filename);
					intent.putExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.TIMESTAMP", System.currentTimeMillis());

					// Set before the saver starts. While it is non-empty, loadCache queues loads
					// instead of starting them.
					savingFilename = filename;
					ContextCompat.startForegroundService(this, intent);

				}

			}

		}
	}

	/**
	 * Returns null for a null or empty key and before any map has been registered.
	 */
	public static AudioCacheMap getCache(String key) {

		if(key == null || key.length() <= 0) return null;

		if(cacheRegistry != null) {
			return cacheRegistry.get(key);
		}

		return null;
	}

	/**
	 * The current map is saved under currentFilename; startSaver ignores this when no file is
	 * selected.
	 */
	private void saveIfChanged() {

		if(hasUnsavedChanges()) {

			startSaver(currentFilename, currentCache);

		}

	}

	/**
	 * Launch loader service in background for the cache of an .mp3 audio file.
	 *
	 * @param filename MP3 filename
	 */
	final void loadCache(String filename) {

		// A request for the file already loading is skipped. For example, while "a" saves,
		// loadCache("b") sets queuedFilename to "b", and the SAVED broadcast for "a" then calls
		// loadCache("b"), which starts the loader.
		if(filename != null && filename.length() > 0) {

			if(!filename.equals(loadingFilename)) {

				// Waits for a save in progress, whose receiver starts it.
				if(savingFilename != null && savingFilename.length() > 0) {
					queuedFilename = filename;
					return;
				}

				Intent loader = new Intent(this, AudioCacheLoader.class);

				loader.putExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.FILENAME", filename);

				// Only results for this filename are acted on by the loader receiver.
				loadingFilename = filename;
				startService(loader);

				// Clears a queued request for the same file, so it is not started a second time.
				if(filename.equals(queuedFilename)) {
					queuedFilename = "";
				}

			}

		}

	}

	private void notifyAlreadyInCache(String key, String path) {

		localBroadcastManager.sendBroadcast(new Intent("com.pelrilia.evietamalamp3offlinelengkap.AudioCache.broadcast.ALREADY_IN_CACHE").addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.FROM_URI", key).putExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.TO_PATH", path));

	}


	final void notifyDownloaded(String from, String to) {

		Intent intent = new Intent("com.pelrilia.evietamalamp3offlinelengkap.AudioCache.broadcast.DOWNLOADED");

		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.FROM_URI", from);
		intent.putExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.TO_PATH", to);

		localBroadcastManager.sendBroadcast(intent);

	}

	final void notifyDeleted(String from, String to) {

		Intent intent = new Intent("com.pelrilia.evietamalamp3offlinelengkap.AudioCache.broadcast.DELETED");

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.FROM_URI", from);
		intent.putExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.TO_PATH", to);

		localBroadcastManager.sendBroadcast(intent);

	}

	/**
	 * Sent with an empty FILE extra, so listeners cannot tell which file or key failed, unlike
	 * notifyErrorWithMessage.
	 */
	final void notifyError() {

		Intent intent = new Intent("com.pelrilia.evietamalamp3offlinelengkap.AudioCache.broadcast.ERROR");

		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.FILE", "");

		localBroadcastManager.sendBroadcast(intent);

	}

	final void notifyErrorWithMessage(String filename, String message) {

		Intent intent = new Intent("com.pelrilia.evietamalamp3offlinelengkap.AudioCache.broadcast.ERROR");

		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.FILE", filename);

		localBroadcastManager.sendBroadcast(intent);

	}

	final void notifyLoaded(String filename) {

		Intent intent = new Intent("com.pelrilia.evietamalamp3offlinelengkap.AudioCache.broadcast.LOADED");

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.FILENAME", filename);

		localBroadcastManager.sendBroadcast(intent);

	}

	final void notifyCancelled(String filename) {

		Intent intent = new Intent("com.pelrilia.evietamalamp3offlinelengkap.AudioCache.broadcast.CANCELLED");

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.FILENAME", filename);

		localBroadcastManager.sendBroadcast(intent);

	}

	/**
	 * Null-safe for both the set and the key.
	 */
	final boolean isPending(String key) {

		return pendingDownloads != null && key != null && pendingDownloads.contains(key);

	}

	/**
	 * Example: a status change at time 5000 after a save at 4000 means unsaved. A save started at
	 * 6000 and confirmed means saved, until the next change.
	 */
	private boolean hasUnsavedChanges() {

		// Both fields start at 0.
		return lastChangeTime > lastSaveTime;

	}

	/**
	 * The "audio_cache" channel this builder names is created in onCreate on Android O and later.
	 * setOnlyAlertOnce keeps repeated progress updates from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {

		if(this.notificationBuilder == null) {

			NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");

			builder.setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);

			notificationBuilder = builder;

		}

		return notificationBuilder;

	}

	@Override
	public IBinder onBind(Intent intent) {

		// Each bind gets a new ServiceBinder that wraps this instance.
		return new ServiceBinder<AudioCacheService>(this);

	}

	@Override
	public void onCreate() {

		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// Must be set before queueDownload or deleteItem call ConnectivityChecker.isConnected.
		ConnectivityChecker.context = getApplicationContext();

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			String channelId = "audio_cache";

			// Low importance, hidden on the lock screen, with no badge, lights or vibration.
			NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);

			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);

		}

		// A new empty map replaces a missing map or the shared EMPTY map, so the map that gets
		// this service's listener is its own.
		if(null == currentCache || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
		}

		currentCache.statusListener = statusListener;

		if(downloaderReceiver == null) {

			IntentFilter filter = new IntentFilter("com.pelrilia.evietamalamp3offlinelengkap.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.pelrilia.evietamalamp3offlinelengkap.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.pelrilia.evietamalamp3offlinelengkap.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.pelrilia.evietamalamp3offlinelengkap.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.pelrilia.evietamalamp3offlinelengkap.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloaderReceiver, filter);

		}

		if(saverReceiver == null) {

			IntentFilter filter = new IntentFilter("com.pelrilia.evietamalamp3offlinelengkap.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.pelrilia.evietamalamp3offlinelengkap.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.pelrilia.evietamalamp3offlinelengkap.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver, filter);

			// Starts with no save in progress, so loads are not queued behind a stale name.
			savingFilename = "";

		}

		if (loaderReceiver == null) {

			IntentFilter filter = new IntentFilter("com.pelrilia.evietamalamp3offlinelengkap.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.pelrilia.evietamalamp3offlinelengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.pelrilia.evietamalamp3offlinelengkap.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.pelrilia.evietamalamp3offlinelengkap.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(loaderReceiver, filter);

			loadingFilename = "";

		}

		if (updaterReceiver == null) {

			IntentFilter filter = new IntentFilter("com.pelrilia.evietamalamp3offlinelengkap.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.pelrilia.evietamalamp3offlinelengkap.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.pelrilia.evietamalamp3offlinelengkap.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(updaterReceiver, filter);

		}

	}

	@Override
	public boolean onUnbind(Intent intent) {

		// Request onRebind() when clients bind again

		return true;

	}

	@Override
	public void onDestroy() {

		if(downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if(saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;

			// Clearing savingFilename lets the saveIfChanged call below start even when a save of
			// the same file is running; its result is no longer received.
			savingFilename = "";
		}

		if(loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;

			loadingFilename = "";
		}

		if(updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Runs after the receivers are gone, so a queued load is not started.
		this.saveIfChanged();

		// Disconnect internal listeners

		if(this.currentCache != null) {

			this.currentCache.statusListener = null;
			this.currentCache.deleteListener = null;

		}

		// The map itself stays in the static registry if it was registered, so a later instance
		// can select it again.
		this.currentCache = null;

		super.onDestroy();

	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Each action is read from the intent. Returns START_NOT_STICKY, so the system does not
	 * recreate the service after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		String action = intent.getAction();
		if(action.equals("com.pelrilia.evietamalamp3offlinelengkap.AudioCache.action.START")) {
			// Starting the service is all that is needed
		}
		else if(action.equals("com.pelrilia.evietamalamp3offlinelengkap.AudioCache.action.SAVE_CACHE")) {

			String optionalFilename = null;
			// The FILENAME extra wins; otherwise currentFilename is used. When both are empty, the
			// name stays null and saveCache starts nothing.
			String mp3Filename = intent.getStringExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.FILENAME");

			if(mp3Filename != null && mp3Filename.length() > 0) {
				optionalFilename = mp3Filename;
			}
			if((optionalFilename == null || optionalFilename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				optionalFilename = currentFilename;
			}

			// With ONLY_IF_CHANGED the save runs only when hasUnsavedChanges is true.
			boolean onlyIfChanged = intent.getBooleanExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.ONLY_IF_CHANGED", false);

			if(!onlyIfChanged || hasUnsavedChanges()) {

				saveCache(optionalFilename);

			}

		}
		else if(action.equals("com.pelrilia.evietamalamp3offlinelengkap.AudioCache.action.LOAD_CACHE")) {

			String optionalFilename = null;
			String mp3Filename = intent.getStringExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.FILENAME");
			if(mp3Filename != null && mp3Filename.length() > 0) {
				optionalFilename = mp3Filename;
			}

			if((optionalFilename == null || optionalFilename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				optionalFilename = currentFilename;
			}

			// A null name is ignored by loadCache.
			loadCache(optionalFilename);

		}
		else if(action.equals("com.pelrilia.evietamalamp3offlinelengkap.AudioCache.action.SET_ITEM")) {
			// Not handled here
		}
		else if(action.equals("com.pelrilia.evietamalamp3offlinelengkap.AudioCache.action.DOWNLOAD")) {

			String key = intent.getStringExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.FROM_URI");
			// OVERWRITE becomes allow_renew, which makes queueDownload download even when the item
			// is already cached.
			boolean allow_renew = intent.getBooleanExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.AUTOPLAY", false);
			PendingIntent playIntent = intent.getParcelableExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.AUTOPLAY_INTENT");

			queueDownload(key, allow_renew, autoplay, playIntent);

		}
		else if(action.equals("com.pelrilia.evietamalamp3offlinelengkap.AudioCache.action.DELETE")) {

			deleteItem(intent.getStringExtra("com.pelrilia.evietamalamp3offlinelengkap.extra.FROM_URI"));

		}

		return Service.START_NOT_STICKY;

	}

	/**
	 * Works only while connected and when the key is cached. Returns true in that case even when
	 * the path is empty and nothing is done; the real outcome of a file delete arrives later as a
	 * DELETED or ERROR broadcast.
	 */
	public final boolean deleteItem(final String key) {

		if (currentCache == null || key == null || key.length() <= 0)
			return false;

		if (ConnectivityChecker.isConnected() && currentCache.isCached(key)) {

			final String path = currentCache.getPath(key);

			if(path != null && path.length() > 0) {

				File f = new File(path);

				if(f.exists()) {

					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
						@Override
						public void onDeleteResult(boolean success) {

							if(success) {

								// Clearing the flag and setting READY also stamps lastChangeTime
								// through statusListener, so the change will be saved.
								currentCache.setDownloaded(key, false);
								currentCache.setStatus(key, CacheItem.Status.READY);

								notifyDeleted(key, path);

							}
							else {

								String message = getString(R.string.unable_to_delete_file, path);

								notifyErrorWithMessage(key, message);

							}

						}
					});

					task.execute(path);

				}
				else {

					// The file is already gone, so the item is reset at once without a delete
					// task.
					currentCache.setDownloaded(key, false);
					currentCache.setStatus(key, CacheItem.Status.READY);

				}

			}

			return true;

		}

		return false;

	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {

		super.onTaskRemoved(rootIntent);

	}

	/**
	 * This and the accessors below delegate to the current map and return empty values once
	 * onDestroy has set it to null.
	 */
	public final String getCacheDirectory() {

		if(currentCache != null) {
			return currentCache.getDirectory();
		}

		return "";

	}

	public final CacheItem getItem(String key) {

		if(currentCache != null) {
			return currentCache.getItem(key);
		}

		return CacheItem.empty();

	}

	public final boolean hasItem(String key) {

		if(currentCache != null) {
			return currentCache.hasItem(key);
		}

		return false;

	}

	public final boolean isCached(String key) {

		if(currentCache != null) {
			return currentCache.isCached(key);
		}

		return false;

	}

	public final String getItemPath(String key) {

		if(currentCache != null) {
			return currentCache.getPath(key);
		}

		return "";

	}

	public final String getItemFileName(String key) {

		if(currentCache != null) {
			return currentCache.getFileName(key);
		}

		return "";

	}

	public final void setItemProgress(String key, int progress) {

		if(currentCache != null) {
			currentCache.setProgress(key, progress);
		}

	}

	public final void setItemStatus(String key, final CacheItem.Status status) {

		if(currentCache != null) {
			currentCache.setStatus(key, status);
		}

	}

	public final void setItemFlag(String key, boolean flag) {

		if(currentCache != null) {
			currentCache.setDownloaded(key, flag);
		}

	}

	public final void updateItem(String key, int progress, CacheItem.Status stat) {

		if(currentCache != null) {
			currentCache.update(key, progress, stat);
		}

	}

	/**
	 * Starts a download with no renewal, no autoplay and no play intent.
	 */
	public final boolean download(String key) {

		return queueDownload(key, false, false, null);

	}

}
