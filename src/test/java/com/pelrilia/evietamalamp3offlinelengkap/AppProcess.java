/*
 * A JUnit rule that plays the system's part for the app's services. before points java.io.tmpdir
 * at the app's cache folder, sends AsyncTasks to one executor of its own and registers a receiver
 * for every sender and result pair; after undoes these steps. A test calls start to hand an intent
 * to its service, then calls run to drain worker loopers, AsyncTasks, the main looper and any
 * services started in turn, and finally reads what was kept through received.
 */
package com.pelrilia.evietamalamp3offlinelengkap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays the system's part for the app's services under Robolectric, as Android does in one app
 * process: a started service is created once and then handed each intent; the services that the
 * app's services start are created and started in turn; worker threads, AsyncTasks and the main
 * looper run until no work is left. Every local broadcast that the app sends is kept in order.
 */
class AppProcess extends ExternalResource {

    static final String PACKAGE = "com.pelrilia.evietamalamp3offlinelengkap.";
    static final String EXTRA = PACKAGE + "extra.";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper, because that is where LocalBroadcastManager delivers, so a
     * broadcast appears here only after the main looper has run.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One controller per service class, so later intents reach the same instance, as with a
     * started service on a device.
     */
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * A single thread runs AsyncTasks one at a time in the order they were submitted, so run can
     * wait for all of them by queuing an empty task behind them.
     */
    private final ExecutorService asyncTasks = Executors.newSingleThreadExecutor();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private String tmpdir;
    /**
     * Incremented for every start, so each onStartCommand gets its own startId.
     */
    private int startId;

    @Override
    protected void before() {
        // Android points java.io.tmpdir at the app's cache folder
        tmpdir = System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Every sender is paired with every result; a broadcast whose action falls outside these
        // pairs is never kept.
        for (String sender : new String[] {"AudioCache", "FileDownloader", "AudioCacheSaver", "AudioCacheLoader",
                "AudioCacheUpdater", "Audioplayer_1612179002_d29b936081.PlaylistManager"}) {
            for (String result : ("STATUS_CHANGE DOWNLOADING PROGRESS DOWNLOADED ALREADY_IN_CACHE DELETED SAVED LOADED FILE_NOT_FOUND"
                    + " CANCELLED ERROR PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED").split(" ")) {
                filter.addAction(PACKAGE + sender + ".broadcast." + result);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @Override
    protected void after() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Destroying each service runs its onDestroy, which for a WorkerService sets cancelled.
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        asyncTasks.shutdown();
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    /**
     * Hands the intent to its service, created on its first intent.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) throws ClassNotFoundException {
        // The intent must name a component; the service class is loaded from that component's
        // class name.
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        ServiceController<? extends Service> service = services.get(type);
        if (service == null) {
            // Built and created only for the class's first intent, as the system does when a
            // service is not already running.
            service = Robolectric.buildService(type, intent).create();
            services.put(type, service);
        }
        // Uses flags 0 and a fresh startId.
        service.withIntent(intent).startCommand(0, ++startId);
        return (T) service.get();
    }

    /**
     * Runs until no work is left, for a minute at the most.
     */
    void run() throws Exception {
        long deadline = System.currentTimeMillis() + 60000;
        // Another pass follows whenever a pass found work on the main looper or a newly started
        // service; the loop ends after a pass that finds neither, or at the deadline.
        for (boolean busy = true; busy && System.currentTimeMillis() < deadline; ) {
            busy = false;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                CountDownLatch done = new CountDownLatch(1);
                // Posting a countdown to each looper other than the main one and waiting for it
                // means every message queued there before it has run, including an IntentService's
                // current request. post returns false for a looper that has quit, and then nothing
                // is awaited.
                if (looper != Looper.getMainLooper() && new Handler(looper).post(done::countDown)) {
                    // If the deadline passes, await gives up without an error and the loop ends.
                    done.await(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                }
            }
            // The empty task completes only after every AsyncTask queued before it. Math.max keeps
            // the timeout at least 1 ms, and once the deadline passes get throws TimeoutException,
            // which fails the test.
            asyncTasks.submit(() -> { }).get(Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            // Idling the main looper delivers the queued broadcasts and callbacks, and that counts
            // as work only if something was waiting.
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
            // Starts the services that the app's services asked for during this pass, each one
            // marking the pass as busy.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; busy = true) {
                start(started);
            }
        }
    }

    /**
     * The broadcasts kept so far whose action ends with the given sender and result, such as
     * "AudioCache.broadcast.DOWNLOADED".
     */
    List<Intent> received(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Compares the whole action after PACKAGE, so "AudioCache.broadcast.DOWNLOADED" does
            // not match FileDownloader's DOWNLOADED.
            if (intent.getAction().equals(PACKAGE + action)) {
                found.add(intent);
            }
        }
        return found;
    }
}
