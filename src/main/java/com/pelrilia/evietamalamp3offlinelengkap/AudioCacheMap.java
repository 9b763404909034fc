/*
 * Holds the per-URI entries of one MP3's cache in a ConcurrentHashMap and moves them to and from
 * their saved text form. Writers go through item(), which creates an entry on first use, while
 * readers go through getItem(), which returns a throwaway placeholder and stores nothing, so
 * reading a key never adds it. setStatus also tells statusListener, and merge hands file deletions
 * to FileDeleteTask and reports them to deleteListener. write and read turn the same line format
 * into each other.
 */
package com.pelrilia.evietamalamp3offlinelengkap;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache of one MP3: an item for each source URI, keyed by that URI, whose downloaded
 * files are kept in the app's temporary folder (java.io.tmpdir, which Android points at the app's
 * cache folder). A saved cache is a text file with a line for each item: status, downloaded
 * (true or false), progress, path and key, separated by tabs.
 */
public class AudioCacheMap {

	public interface DeleteResultListener {
		void onDeleteResult(String key, String path, boolean success);
	}

	/**
	 * A shared map that stands for no cache.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	DeleteResultListener deleteListener;
	StatusCallback statusListener;

	/**
	 * A ConcurrentHashMap takes no null key, so every lookup or setter here throws
	 * NullPointerException for a null key.
	 */
	private final Map<String, CacheItem> items;

	public AudioCacheMap(int initialSize, DeleteResultListener deleteListener) {

		items = new ConcurrentHashMap<>(initialSize);
		this.deleteListener = deleteListener;

	}

	/**
	 * Synchronized so that two setters racing on a new key write into the same CacheItem, instead
	 * of one put replacing the item the other just created.
	 */
	private synchronized CacheItem item(String key) {

		CacheItem item = items.get(key);

		if(item == null) {
			item = new CacheItem();
			items.put(key, item);
		}

		return item;

	}

	public boolean hasItem(String key) {
		return items.containsKey(key);
	}

	public boolean isCached(String key) {
		return getItem(key).downloaded;
	}

	/**
	 * A key with no entry gives CacheItem.empty().
	 */
	public CacheItem getItem(String key) {

		CacheItem item = items.get(key);

		// A placeholder is new on each call, so writing to its fields changes nothing in the map.
		return item != null ? item : CacheItem.empty();

	}

	public String getPath(String key) {
		return getItem(key).path;
	}

	public void setPath(String key, String path) {
		item(key).path = path;
	}

	/**
	 * A path in the cache directory that no other download has been given: a random name, followed
	 * by the last segment of the URI.
	 */
	public String newPath(String key) {

		// Example: a key ending in /album/song.mp3 gives the tmpdir's audio_cache folder plus a
		// random UUID, an underscore and song.mp3. The folder itself is not created here.
		return new File(getDirectory(), UUID.randomUUID() + "_" + new File(key).getName()).getPath();

	}

	public String getFileName(String key) {
		return new File(getPath(key)).getName();
	}

	public String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}

	public void setStatus(String key, CacheItem.Status status) {

		item(key).status = status;

		if(statusListener != null) {
			statusListener.onStatusChanged(key, status);
		}

	}

	public void setDownloaded(String key, boolean downloaded) {
		item(key).downloaded = downloaded;
	}

	public void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	public void update(String key, int progress, CacheItem.Status status) {

		// Progress is set first, so a statusListener fired by setStatus already sees the new
		// progress.
		setProgress(key, progress);
		setStatus(key, status);

	}

	/**
	 * Takes in the items of the other map, which are newer than this map's own, except that a
	 * downloaded item stays when the other's is not downloaded. When both are downloaded to two
	 * different files, the other's file stays and this map's file is deleted; deleteListener is
	 * told how that went.
	 */
	public void merge(AudioCacheMap other) {

		for(Map.Entry<String, CacheItem> entry : other.items.entrySet()) {

			final String key = entry.getKey();
			CacheItem own = items.get(key);
			CacheItem newer = entry.getValue();

			// Only a downloaded own item can survive or lose its file; an absent or undownloaded
			// own item is simply replaced by the other's.
			if(own != null && own.downloaded) {

				if(!newer.downloaded) continue;

				if(!own.path.equals(newer.path)) {

					final String path = own.path;

					// The delete runs on a background thread and its callback on the main thread,
					// so the listener hears the result after merge has returned.
					new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
						@Override
						public void onDeleteResult(boolean success) {
							if(deleteListener != null) {
								deleteListener.onDeleteResult(key, path, success);
							}
						}
					}).execute(path);

				}

			}

			items.put(key, newer);

		}

	}

	void write(OutputStream out) throws IOException {

		// Only flushed, not closed: the caller owns the stream. Lines come in the map's iteration
		// order, which is not fixed.
		Writer writer = new OutputStreamWriter(out, "UTF-8");

		for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			writer.write(item.status + "\t" + item.downloaded + "\t" + item.progress + "\t" + item.path + "\t" + entry.getKey() + "\n");
		}

		writer.flush();

	}

	static AudioCacheMap read(InputStream in) throws IOException {

		AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

		for(String line; (line = reader.readLine()) != null; ) {

			// Limit 5 keeps any tab after the fourth inside the key. Example: DOWNLOADED, true,
			// 100, a path and a key give five fields; an empty line gives one field and fails at
			// fields[4].
			String[] fields = line.split("\t", 5);

			try {
				CacheItem item = cache.item(fields[4]);
				// valueOf and parseInt throw IllegalArgumentException (NumberFormatException is
				// one) for a bad field; parseBoolean never throws and reads anything but true as
				// false.
				item.status = CacheItem.Status.valueOf(fields[0]);
				item.downloaded = Boolean.parseBoolean(fields[1]);
				item.progress = Integer.parseInt(fields[2]);
				item.path = fields[3];
			} catch(IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
				throw new IOException("Not a cache line: " + line, e);
			}

		}

		return cache;

	}

}
