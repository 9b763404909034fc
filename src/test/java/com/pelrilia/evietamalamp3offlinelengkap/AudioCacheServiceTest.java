/*
 * Tests AudioCacheService and its worker services end to end. A local HTTP server returns 30000
 * random bytes as audio/mpeg for every path except /page, which returns a short HTML page. Each
 * test sends intents through AppProcess, drains the work with run, and checks the files on disk,
 * the service's item state and the broadcasts that were kept. setUp sends one START action, so
 * every later intent reaches that same service instance.
 */
package com.pelrilia.evietamalamp3offlinelengkap;

import static com.pelrilia.evietamalamp3offlinelengkap.AppProcess.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * A new rule for each test, so services, broadcasts and the tmpdir swap never carry over from
     * one test to the next.
     */
    @Rule
    public final AppProcess process = new AppProcess();

    private final byte[] audio = new byte[30000];
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // The fixed seed 7 gives the same bytes on every run; downloaded files are compared with
        // them byte for byte.
        new Random(7).nextBytes(audio);
        // Port 0 lets the system choose a free port, which uri reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the exact path /page returns HTML; /a.mp3, /b.mp3 and every other path return
            // the audio bytes.
            boolean page = exchange.getRequestURI().getPath().equals("/page");
            byte[] body = page ? "<html>no audio</html>".getBytes() : audio;
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // start returns the service instance it created, and the tests call its methods directly
        // from then on.
        service = process.start(action("START"));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Intent action(String name) {
        // For example, "DOWNLOAD" becomes
        // com.pelrilia.evietamalamp3offlinelengkap.AudioCache.action.DOWNLOAD.
        return new Intent(process.app, AudioCacheService.class).setAction(AppProcess.PACKAGE + "AudioCache.action." + name);
    }

    private String uri(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void download(String name) throws Exception {
        // This only queues the download; nothing is fetched until process.run.
        process.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri(name)));
    }

    /**
     * One value per kept broadcast, in the order received, and null where the broadcast lacks the
     * extra.
     */
    private List<String> extras(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : process.received(action)) {
            values.add(intent.getStringExtra(EXTRA + extra));
        }
        return values;
    }

    @Test
    public void downloadsTwoUrisAndSavesTheSelectedCache() throws Exception {
        service.selectCache("song.mp3", false);
        process.run();
        // no cache of song.mp3 was saved yet
        assertEquals(1, process.received("AudioCache.broadcast.ERROR").size());

        PendingIntent play = PendingIntent.getBroadcast(process.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        process.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri("a.mp3"))
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        download("b.mp3");
        process.run();

        for (String name : new String[] {"a.mp3", "b.mp3"}) {
            assertTrue(service.isCached(uri(name)));
            // The file at the item's path must hold exactly the bytes the server sent.
            assertArrayEquals(audio, Files.readAllBytes(new File(service.getItemPath(uri(name))).toPath()));
        }
        List<String> statuses = new ArrayList<>();
        // Only a.mp3's changes are kept, because b.mp3's status changes come in among them.
        for (Intent change : process.received("AudioCache.broadcast.STATUS_CHANGE")) {
            if (change.getStringExtra(EXTRA + "FILE").equals(uri("a.mp3"))) {
                statuses.add(change.getStringExtra(EXTRA + "STATUS"));
            }
        }
        // An item moves through exactly these three statuses, in this order.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        // DOWNLOADED results come in the order the downloads were requested.
        assertEquals(List.of(uri("a.mp3"), uri("b.mp3")), extras("AudioCache.broadcast.DOWNLOADED", "FROM_URI"));
        // Each download announces the same target path when it starts as when it ends.
        assertEquals(extras("AudioCache.broadcast.DOWNLOADING", "TO_PATH"), extras("AudioCache.broadcast.DOWNLOADED", "TO_PATH"));
        assertEquals("play", shadowOf(process.app).getBroadcastIntents().get(0).getAction());
        // The service leaves the foreground once its queue is empty.
        assertTrue(shadowOf(service).isForegroundStopped());
        // Because song.mp3 is the selected cache, the finished downloads save it to the app file
        // song.mp3, which then names both URIs.
        assertEquals(List.of("song.mp3"), extras("AudioCache.broadcast.SAVED", "FILENAME"));
        String saved = new String(Files.readAllBytes(process.app.getFileStreamPath("song.mp3").toPath()));
        assertTrue(saved.contains(uri("a.mp3")) && saved.contains(uri("b.mp3")));
    }

    @Test
    public void aCachedUriOrNoNetworkStartsNoDownload() throws Exception {
        download("a.mp3");
        process.run();
        // A second request for a cached URI is answered at once, with ALREADY_IN_CACHE and the
        // cached path, and starts no worker.
        download("a.mp3");
        assertNull(shadowOf(process.app).peekNextStartedService());
        assertEquals(List.of(service.getItemPath(uri("a.mp3"))), extras("AudioCache.broadcast.ALREADY_IN_CACHE", "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());

        // With no active network, queueDownload returns false and starts no service.
        shadowOf((ConnectivityManager) process.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.queueDownload(uri("b.mp3"), false, false, null));
        assertNull(shadowOf(process.app).peekNextStartedService());
    }

    @Test
    public void anHtmlAnswerKeepsNoFile() throws Exception {
        download("page");
        process.run();
        // The HTML content type makes the download fail: the item becomes ERROR, no file is kept
        // and one ERROR broadcast is sent.
        assertEquals(CacheItem.Status.ERROR, service.getItem(uri("page")).status);
        assertFalse(new File(service.getItemPath(uri("page"))).exists());
        assertEquals(1, process.received("AudioCache.broadcast.ERROR").size());
    }

    @Test
    public void deleteRemovesTheFileOrResetsAMissingOne() throws Exception {
        download("a.mp3");
        download("b.mp3");
        process.run();
        String path = service.getItemPath(uri("a.mp3"));
        // Deleting removes the file, sends DELETED with its path, and returns the item to READY
        // with nothing cached.
        process.start(action("DELETE").putExtra(EXTRA + "FROM_URI", uri("a.mp3")));
        process.run();
        assertFalse(new File(path).exists());
        assertEquals(List.of(path), extras("AudioCache.broadcast.DELETED", "TO_PATH"));
        assertFalse(service.isCached(uri("a.mp3")));
        assertEquals(CacheItem.Status.READY, service.getItem(uri("a.mp3")).status);

        // The file is removed from outside the service; deleting b.mp3 afterwards still clears its
        // cached state but sends no second DELETED.
        new File(service.getItemPath(uri("b.mp3"))).delete();
        process.start(action("DELETE").putExtra(EXTRA + "FROM_URI", uri("b.mp3")));
        process.run();
        assertFalse(service.isCached(uri("b.mp3")));
        assertEquals(1, process.received("AudioCache.broadcast.DELETED").size());
    }

    @Test
    public void aDownloadForAnotherCacheIsWrittenToItsFile() throws Exception {
        String path = new File(process.app.getCacheDir(), "other_a.mp3").getPath();
        // Calls FileDownloader directly for the cache other.mp3, which is not the current one; the
        // result still comes out under AudioCache's DOWNLOADED action.
        process.start(new Intent(process.app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", uri("a.mp3"))
                .putExtra(EXTRA + "TO_PATH", path).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other.mp3"));
        process.run();
        assertEquals(List.of(path), extras("AudioCache.broadcast.DOWNLOADED", "TO_PATH"));

        // Loading other.mp3 shows that the download's path was written into that cache's file.
        process.start(new Intent(process.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other.mp3"));
        process.run();
        assertEquals(path, AudioCacheService.getCache("other.mp3").getPath(uri("a.mp3")));
        assertTrue(AudioCacheService.getCache("other.mp3").isCached(uri("a.mp3")));
    }

    @Test
    public void saveCacheWritesChangesAndHoldsALoadBack() throws Exception {
        process.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "x.mp3"));
        // The short sleep lets the saver start before the change made on the next line.
        Thread.sleep(5);
        // a change while the saver writes stays unsaved
        service.setItemStatus("http://x/a.mp3", CacheItem.Status.READY);
        process.run();
        assertEquals(List.of("x.mp3"), extras("AudioCache.broadcast.SAVED", "FILENAME"));
        assertTrue(process.app.getFileStreamPath("x.mp3").exists());

        // With ONLY_IF_CHANGED, the change left unsaved above makes the first save go ahead, so
        // SAVED now counts 2; the second finds nothing changed and starts no saver.
        Intent ifChanged = action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "x.mp3").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        process.start(ifChanged);
        process.run();
        assertEquals(2, process.received("AudioCache.broadcast.SAVED").size());
        process.start(ifChanged);
        assertNull(shadowOf(process.app).peekNextStartedService());

        // A LOAD_CACHE sent while a save is pending is held back: only the saver starts, and the
        // loader follows once the saver has finished.
        process.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "x.mp3"));
        process.start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "x.mp3"));
        Intent saver = shadowOf(process.app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        assertNull(shadowOf(process.app).peekNextStartedService());
        process.start(saver);
        process.run();
        assertEquals(1, process.received("AudioCacheLoader.broadcast.LOADED").size());

        // the cache of another file than the current one is that file's own
        service.selectCache("tune.mp3", false);
        process.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "x.mp3"));
        process.run();
        // After tune.mp3 is selected, saving x.mp3 uses x.mp3's own map rather than the current
        // cache.
        assertNotSame(service.currentCache, AudioCacheService.getCache("x.mp3"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aSelectedCacheComesBackInANewService() throws Exception {
        service.selectCache("trip.mp3", false);
        download("a.mp3");
        process.run();
        // Removing and destroying the controller makes the next start build a new service
        // instance.
        process.services.remove(AudioCacheService.class).destroy();
        // Registers null for trip.mp3 before the new service starts, so the items checked below
        // come from the saved file, as the LOADED broadcast shows.
        AudioCacheService.registerCache("trip.mp3", null);

        Intent bind = action("START");
        // onBind returns a ServiceBinder, and getService gives back the service instance that
        // start created.
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) process.start(bind).onBind(bind)).getService();
        // Passing true loads trip.mp3 from its file, which sends LOADED with that filename.
        bound.selectCache("trip.mp3", true);
        process.run();
        assertEquals(List.of("trip.mp3"), extras("AudioCache.broadcast.LOADED", "FILENAME"));
        assertTrue(bound.isCached(uri("a.mp3")));
        assertTrue(new File(bound.getItemPath(uri("a.mp3"))).exists());
        // The stored file name ends with the URI's last segment after an underscore.
        assertTrue(bound.getItemFileName(uri("a.mp3")).endsWith("_a.mp3"));

        // With the flag cleared, download still returns true and the item ends up cached again.
        bound.setItemFlag(uri("a.mp3"), false);
        assertTrue(bound.download(uri("a.mp3")));
        process.run();
        assertTrue(bound.isCached(uri("a.mp3")));
        // A LOAD_CACHE with no FILENAME reloads the cache and sends a second LOADED.
        process.start(action("LOAD_CACHE"));
        process.run();
        assertEquals(2, process.received("AudioCache.broadcast.LOADED").size());
    }

    @Test
    public void mergeAndDeleteAbsorbsTheCurrentCache() throws Exception {
        File own = new File(process.app.getCacheDir(), "own.mp3");
        File newer = new File(process.app.getCacheDir(), "newer.mp3");
        assertTrue(own.createNewFile() && newer.createNewFile());
        // Each line of a cache file holds status, flag, a number, path and URI, separated by tabs;
        // b.mp3's line has an empty path.
        Files.write(process.app.getFileStreamPath("old.mp3").toPath(), ("DOWNLOADED\ttrue\t100\t" + own + "\thttp://x/a.mp3\n"
                + "READY\tfalse\t0\t\thttp://x/b.mp3\n").getBytes());
        // The current cache already places a.mp3 at newer and is the only cache that holds c.mp3.
        service.currentCache.setPath("http://x/a.mp3", newer.getPath());
        service.setItemFlag("http://x/a.mp3", true);
        service.setItemStatus("http://x/c.mp3", CacheItem.Status.READY);

        // The same intent is reused below; putExtra replaces FILENAME each time.
        Intent merge = new Intent(process.app, AudioCacheLoader.class).putExtra(EXTRA + "MERGE_AND_DELETE", true);
        process.start(merge.putExtra(EXTRA + "FILENAME", "old.mp3"));
        process.run();
        assertEquals(List.of("old.mp3"), extras("AudioCache.broadcast.LOADED", "FILENAME"));
        assertTrue(service.hasItem("http://x/b.mp3") && service.hasItem("http://x/c.mp3"));
        // Where both caches hold a.mp3, the current path is kept: own is deleted and announced in
        // DELETED, and the file old.mp3 is removed.
        assertEquals(newer.getPath(), service.getItemPath("http://x/a.mp3"));
        assertFalse(own.exists());
        assertEquals(List.of(own.getPath()), extras("AudioCache.broadcast.DELETED", "TO_PATH"));
        assertFalse(process.app.getFileStreamPath("old.mp3").exists());

        // Merging a file that does not exist sends no ERROR. Both old.mp3, whose file the first
        // merge removed, and gone.mp3 are then marked notfound_ in the AudioCacheService
        // preferences.
        process.start(merge.putExtra(EXTRA + "FILENAME", "gone.mp3"));
        process.run();
        assertTrue(process.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_old.mp3", false));
        assertTrue(process.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_gone.mp3", false));
        assertTrue(process.received("AudioCache.broadcast.ERROR").isEmpty());
    }
}
