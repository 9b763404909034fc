/*
 * Exercises PlaylistManager through the intents a caller would send, using an AppProcess rule that
 * queues started intents, runs the queued work and records the broadcasts the app sends. Each test
 * starts with no loaded playlist and a fresh list.txt. It sends load, expand, save or cancel
 * intents in batches, then checks the broadcast statuses, the loaded playlist, the playlist
 * AudioService holds and the stored status. Broadcasts accumulate across batches within a test, so
 * later checks look past earlier ones.
 */
package com.pelrilia.evietamalamp3offlinelengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String MANAGER = "Audioplayer_1612179002_d29b936081.PlaylistManager.";

    @Rule
    public final AppProcess process = new AppProcess();

    @Before
    public void setUp() throws Exception {
        // Clears the static loaded playlist so a test never sees a playlist left by an earlier
        // test.
        PlaylistManager.setLoadedPlaylist(null);
        // Header lines are key=value pairs. Each track line holds file, title, description and
        // type separated by tabs, so b.mp3 has the description second.
        Files.write(process.app.getFileStreamPath("list.txt").toPath(), ("id=p1\nname=Evening\nmetadata=m\noptions=o\n"
                + "settings=s\nextras=e\ntrack=a.mp3\tA\tfirst\taudio\ntrack=b.mp3\tB\tsecond\taudio\n").getBytes());
    }

    private Intent action(String name) {
        return new Intent(process.app, PlaylistManager.class)
                .setAction(AppProcess.PACKAGE + MANAGER + "action." + name);
    }

    private Intent load(String filename) {
        return PlaylistManager.createLoadIntent(process.app, filename);
    }

    /**
     * Every intent is started before anything runs, so a whole batch is queued in order before its
     * work begins; the cancel test relies on this.
     */
    private void run(Intent... intents) throws Exception {
        for (Intent intent : intents) {
            process.start(intent);
        }
        process.run();
    }

    private List<String> statuses(String broadcast) {
        List<String> found = new ArrayList<>();
        // received keeps every broadcast since the test began, so these lists grow across run
        // calls.
        for (Intent intent : process.received(MANAGER + "broadcast." + broadcast)) {
            found.add(intent.getStringExtra(PlaylistManager.EXTRA_STATUS));
        }
        return found;
    }

    private PlaylistStatus status() {
        return PlaylistManager.readStatus(process.app);
    }

    @Test
    public void loadGivesThePlaylist() throws Exception {
        run(load("list.txt"));
        Intent loaded = process.received(MANAGER + "broadcast.PLAYLIST_LOADED").get(0);
        assertEquals("p1", loaded.getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist playlist = PlaylistManager.getLoadedPlaylist();
        assertEquals("Evening", playlist.name);
        assertEquals("second", playlist.tracks.get(1).description);
        // assertSame proves AudioService is given the very same Playlist object, not an equal
        // copy.
        assertSame(playlist, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void loadTellsAMissingStaleFailedOrUnnamedFile() throws Exception {
        File stale = process.app.getFileStreamPath("list.txt");
        // Moving the timestamp two days back (2 × 86,400,000 ms) ages list.txt enough for the load
        // below to report STALE.
        assertTrue(stale.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        Files.write(process.app.getFileStreamPath("bad.txt").toPath(), "not a playlist\n".getBytes());
        // The missing file reports NOT_FOUND and the aged file STALE, in the order the two intents
        // were started.
        run(load("missing.txt"), action("LOAD").putExtra(PlaylistManager.EXTRA_FILENAME, "list.txt"));
        assertEquals(List.of("NOT_FOUND", "STALE"), statuses("PLAYLIST_NOT_LOADED"));

        run(load("bad.txt"));
        // The index is 2 because the two earlier statuses are still in the list. An unparsable
        // file is reported as LOADING and leaves the manager in its loading state.
        assertEquals("LOADING", statuses("PLAYLIST_NOT_LOADED").get(2));
        assertTrue(PlaylistManager.isLoadingOrExpanding(process.app));

        // An empty filename ends in ERROR_LOADING and clears the loading state that bad.txt left
        // behind.
        run(load(""));
        assertEquals(List.of("ERROR_LOADING"), statuses("ERROR"));
        assertFalse(PlaylistManager.isLoadingOrExpanding(process.app));
    }

    @Test
    public void expandAddsTheArraysTracksAndSaves() throws Exception {
        // With no resource ids and nothing loaded, the expansion fails.
        run(action("EXPAND"));
        assertEquals(List.of("ERROR_EXPANDING"), statuses("ERROR"));

        Intent expand = action("EXPAND")
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(PlaylistManager.EXTRA_FILENAME, "expanded.txt")
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        // Load and expand share one batch, so the expansion works on the playlist just loaded and
        // two tracks become three.
        run(load("list.txt"), expand);
        assertEquals(1, process.received(MANAGER + "broadcast.PLAYLIST_EXPANDED").size());
        assertEquals(3, AudioService.playlist.tracks.size());
        assertEquals(1, process.received(MANAGER + "broadcast.PLAYLIST_SAVED").size());

        // Reloading the saved file checks that every header field survived the save and that the
        // third track reads back as Track 3.
        run(load("expanded.txt"));
        Playlist expanded = PlaylistManager.getLoadedPlaylist();
        assertEquals("p1 Evening m o s e", String.join(" ", expanded.id, expanded.name, expanded.metadata,
                expanded.options, expanded.settings, expanded.extras));
        assertEquals(3, expanded.tracks.size());
        assertEquals("Track 3", expanded.tracks.get(2).title);
    }

    @Test
    public void saveWritesTheLoadedPlaylist() throws Exception {
        run(action("SAVE").putExtra(PlaylistManager.EXTRA_FILENAME, "copy.txt"));
        // The first SAVE has a filename but no loaded playlist, and the second has a playlist but
        // no filename; both fail.
        run(load("list.txt"), action("SAVE"));
        assertEquals(List.of("ERROR_SAVING", "ERROR_SAVING"), statuses("ERROR"));

        // The playlist loaded in the previous batch is still static state, so this save, now given
        // a filename, succeeds.
        run(action("SAVE").putExtra(PlaylistManager.EXTRA_FILENAME, "copy.txt"));
        assertEquals(PlaylistStatus.SAVED, status());
        run(load("copy.txt"));
        assertEquals(2, PlaylistManager.getLoadedPlaylist().tracks.size());
    }

    @Test
    public void cancelEndsALoadAndAnExpansion() throws Exception {
        // A non-null playlist is set so EXPAND has one to work on. With CANCEL queued first, both
        // the load and the expansion report cancelled.
        PlaylistManager.setLoadedPlaylist(new Playlist());
        run(action("CANCEL"), load("list.txt"), action("EXPAND"));
        assertEquals(List.of("CANCELLED_LOADING", "CANCELLED_EXPANDING"), statuses("ERROR"));
    }
}
