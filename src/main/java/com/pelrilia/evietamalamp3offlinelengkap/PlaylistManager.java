/*
 * Drives a shared playlist through LOAD, EXPAND and SAVE jobs, which IntentService runs one at a
 * time on its worker thread. The jobs pass work along through the static loadedPlaylist: LOAD
 * stores a fresh file's playlist, EXPAND replaces it with a copy filled from string-array
 * resources, and SAVE writes whatever is there. The running job's serializer and expander are kept
 * in fields so that a cancel or onDestroy on the main thread can mark them. Each job reports its
 * outcome twice, as a status and as a local broadcast.
 */
package com.pelrilia.evietamalamp3offlinelengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves one shared playlist on the worker thread. Cancel intents are handled in
 * onStartCommand on the main thread, so they act while a queued job is still running. Status is
 * also written to SharedPreferences so other components can query it through readStatus.
 */
public class PlaylistManager extends IntentService {
    /**
     * The action and broadcast names all begin with the text of ACTION_PREFIX; the EXTRA keys
     * below do not.
     */
    private static final String ACTION_CANCEL = "com.pelrilia.evietamalamp3offlinelengkap.Audioplayer_1612179002_d29b936081.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.pelrilia.evietamalamp3offlinelengkap.Audioplayer_1612179002_d29b936081.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.pelrilia.evietamalamp3offlinelengkap.Audioplayer_1612179002_d29b936081.PlaylistManager.action.LOAD";
    private static final String ACTION_PREFIX = "com.pelrilia.evietamalamp3offlinelengkap.Audioplayer_1612179002_d29b936081.PlaylistManager.";
    private static final String ACTION_SAVE = "com.pelrilia.evietamalamp3offlinelengkap.Audioplayer_1612179002_d29b936081.PlaylistManager.action.SAVE";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelrilia.evietamalamp3offlinelengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILENAME = "com.pelrilia.evietamalamp3offlinelengkap.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.pelrilia.evietamalamp3offlinelengkap.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.pelrilia.evietamalamp3offlinelengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.pelrilia.evietamalamp3offlinelengkap.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelrilia.evietamalamp3offlinelengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.pelrilia.evietamalamp3offlinelengkap.PlaylistManager.extra.STATUS";
    static final String EXTRA_TITLES_RES_ID = "com.pelrilia.evietamalamp3offlinelengkap.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelrilia.evietamalamp3offlinelengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * SharedPreferences file that holds the last status under PREFERENCES_STATUS; because it is on
     * disk, it outlives this instance and the process.
     */
    private static final String PREFERENCES_FILENAME = "com.pelrilia.evietamalamp3offlinelengkap.Audioplayer_1612179002_d29b936081.PlaylistManager";
    private static final String PREFERENCES_STATUS = "STATUS";
    /**
     * Broadcast actions are sent through LocalBroadcastManager, so only receivers in this process
     * get them, and each carries CATEGORY_DEFAULT.
     */
    static final String PREFIX_ERROR = "com.pelrilia.evietamalamp3offlinelengkap.Audioplayer_1612179002_d29b936081.PlaylistManager.broadcast.ERROR";
    static final String PREFIX_PLAYLIST_EXPANDED = "com.pelrilia.evietamalamp3offlinelengkap.Audioplayer_1612179002_d29b936081.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String PREFIX_PLAYLIST_LOADED = "com.pelrilia.evietamalamp3offlinelengkap.Audioplayer_1612179002_d29b936081.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String PREFIX_PLAYLIST_NOT_LOADED = "com.pelrilia.evietamalamp3offlinelengkap.Audioplayer_1612179002_d29b936081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String PREFIX_PLAYLIST_SAVED = "com.pelrilia.evietamalamp3offlinelengkap.Audioplayer_1612179002_d29b936081.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Static so a playlist set by one intent (LOAD, EXPAND) outlives the service instance and is
     * what a later EXPAND or SAVE works on.
     */
    private static Playlist loadedPlaylist;
    /**
     * Set in onCreate, which runs before any onHandleIntent, so the broadcast helpers can always
     * use it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The volatile fields are written on the main thread by onStartCommand and onDestroy and read
     * on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.Expander expander;
    private volatile Playlist.Serializer serializer;
    private volatile PlaylistStatus status;

    /**
     * commit() writes synchronously, so a readStatus call made right after setStatus already sees
     * the new value.
     */
    private void saveStatus(String keyName, PlaylistStatus statusToSave) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        // commit's boolean result is ignored, so a failed write leaves the old persisted status
        // and nothing reports it.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(keyName, statusToSave.name());
                editor.commit();
            }
        }
    }

    /**
     * The stored value must be the name of a PlaylistStatus constant, because valueOf throws for
     * any other string. Returns UNKNOWN only when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFERENCES_STATUS)) {
            return PlaylistStatus.valueOf(prefs.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sets both copies. Broadcasts report the in-memory field, while other components read the
     * persisted one.
     */
    private void setStatus(PlaylistStatus statusToSave) {
        this.status = statusToSave;
        saveStatus(PREFERENCES_STATUS, statusToSave);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Nothing resets the persisted status except a later setStatus, so a job cut off midway, for
     * example by the process being killed, leaves these checks answering true.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus statusToCheck = readStatus(context);
        return statusToCheck == PlaylistStatus.LOADING || statusToCheck == PlaylistStatus.EXPANDING;
    }

    /**
     * True only for EXPANDING; EXPANDED or any later status gives false.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus statusToCheck = readStatus(context);
        return statusToCheck == PlaylistStatus.SAVING || statusToCheck == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Lets other components put a playlist in place for EXPAND or SAVE without a LOAD.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    public PlaylistManager() {
        super("PlaylistManager");
        // Every new instance starts at UNKNOWN in memory, while the persisted copy keeps whatever
        // the last instance wrote.
        this.status = PlaylistStatus.UNKNOWN;
    }

    @Override // android.app.IntentService, android.app.Service
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override // android.app.IntentService, android.app.Service
    public void onDestroy() {
        // A running save is left alone. Only a pending or running load is marked cancelled, and
        // only when the current status is not SAVING.
        if (this.status != PlaylistStatus.SAVING && this.serializer != null && (this.serializer.state == Playlist.Serializer.State.PENDING || this.serializer.state == Playlist.Serializer.State.RUNNING)) {
            this.serializer.state = Playlist.Serializer.State.CANCELLED;
        }
        if (this.expander != null && (this.expander.state == Playlist.Expander.State.PENDING || this.expander.state == Playlist.Expander.State.RUNNING)) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override // android.app.IntentService, android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // ACTION_CANCEL is still passed to super, so it is queued as well and later reaches
        // onHandleIntent, where it does nothing. The cancelled flag stays set for the rest of this
        // instance's life.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.serializer != null) {
                // The state is overwritten whatever it was, so a cancel that lands after load()
                // finished but before the check in onHandleIntent still turns the result into
                // CANCELLED_LOADING.
                this.serializer.state = Playlist.Serializer.State.CANCELLED;
            }
            if (this.expander != null) {
                // cancel() stops addTracks before its next track.
                this.expander.cancel();
            }
            // stopSelf without a start id asks for the whole service to stop, not just this
            // request.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding answers true for the whole
                // job.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day (86400000 ms) when the extra is absent; createLoadIntent
                // always sends 0, which turns the age check off.
                long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // An empty or missing filename fails before any serializer is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // filename may be null here, and then the broadcast carries no EXTRA_FILENAME.
                    sendErrorBroadcast(filename, null);
                    return;
                }
                Playlist cachedPlaylist = loadPlaylist(filename, maxAgeMS);
                // Cancellation is checked after the load returns, so a cancelled result is never
                // stored as the loaded playlist. AudioService may already have been told about it
                // inside loadPlaylist.
                if (this.cancelled || (this.serializer != null && this.serializer.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    // The test also counts this.cancelled and an expander left cancelled by an
                    // earlier EXPAND of the same instance, so either one marks this load cancelled
                    // even if the read finished.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                } else if (cachedPlaylist != null) {
                    Intent i = new Intent();
                    i.setAction(PREFIX_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status stays FRESH from loadPlaylist; only the shared reference changes
                    // here.
                    setLoadedPlaylist(cachedPlaylist);
                    i.putExtra(EXTRA_FILENAME, filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, cachedPlaylist.id);
                    this.broadcastManager.sendBroadcast(i);
                } else {
                    // EXTRA_STATUS lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
                    // If the load failed or was cancelled, the status is still LOADING.
                    Intent i = new Intent();
                    i.setAction(PREFIX_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, this.status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(i);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a playlist that an earlier LOAD or setLoadedPlaylist already put in
                // place.
                Playlist sharedPlaylist = getLoadedPlaylist();
                if (sharedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                // Kept for the error broadcasts below, which report the id of the playlist that
                // was to be expanded.
                String playlistID = sharedPlaylist.id;
                // A missing id defaults to 0, and getStringArray throws for it, so all four array
                // extras must be supplied.
                int fileNamesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                // Used only for the optional save after expanding.
                String baseFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test. savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(baseFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                // A cancel that arrived before this job started stops it before any resources are
                // read.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, sharedPlaylist.id);
                    return;
                }
                Resources resources = getResources();
                // If resources were null, expander keeps its earlier value and expandedPlaylist
                // stays null, which ends in ERROR_EXPANDING unless that old expander is cancelled.
                if (resources != null) {
                    this.expander = new Playlist.Expander(sharedPlaylist.id, sharedPlaylist.name);
                    // carry the loaded playlist's values over to the expanded one
                    this.expander.metadata = sharedPlaylist.metadata;
                    this.expander.options = sharedPlaylist.options;
                    this.expander.settings = sharedPlaylist.settings;
                    this.expander.extras = sharedPlaylist.extras;
                    // The new tracks replace the loaded playlist's tracks, since the Expander
                    // starts with none. A cancel during addTracks still builds a partial playlist,
                    // which the check below discards.
                    expandedPlaylist = this.expander.addTracks(resources.getStringArray(fileNamesResID), resources.getStringArray(titlesResID), resources.getStringArray(descriptionsResID), resources.getStringArray(trackTypesResID)).build();
                }
                if (this.expander == null || !this.expander.isCancelled()) {
                    // Reached only when not cancelled; a null result here means resources were
                    // null.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. The shared reference is
                        // replaced just below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent i = new Intent();
                        i.setAction(PREFIX_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before a follow-up SAVE, so the save writes the expanded
                        // tracks.
                        setLoadedPlaylist(expandedPlaylist);
                        i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(i);
                        if (saveAfterExpanding) {
                            // savePlaylist sets SAVING, then SAVED or ERROR_SAVING, so EXPANDED is
                            // the persisted status only briefly.
                            savePlaylist(expandedPlaylist, baseFilename);
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistID);
                    return;
                }
                // The expander was cancelled during or before addTracks; the partial playlist is
                // dropped and loadedPlaylist keeps the unexpanded one.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlistID);
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever LOAD or EXPAND last left in loadedPlaylist. A null value ends in
                // ERROR_SAVING.
                savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null for not found, I/O error, stale, failed or cancelled. The last two leave the
     * status at LOADING. The time is taken before load() so the load's duration doesn't count
     * toward the file's age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        Playlist playlist = null;
        // Stored in the field before loading, so a cancel on the main thread can reach this load's
        // serializer.
        this.serializer = new Playlist.Serializer();
        try {
            long now = System.currentTimeMillis();
            this.serializer.load(this, filename);
            if (!this.serializer.isCancelled()) {
                if (this.serializer.state != Playlist.Serializer.State.FAILED) {
                    long fileAgeMS = now - this.serializer.timestamp;
                    // maxAgeMS <= 0 turns off the age check. A timestamp in the future
                    // (negative age) is otherwise stale. Example: max age 86400000 and a file
                    // saved 90000000 ms earlier gives STALE.
                    if (maxAgeMS <= 0 || (fileAgeMS >= 0 && fileAgeMS <= maxAgeMS)) {
                        // The new Playlist is a copy of the serializer's, so later changes to the
                        // serializer's playlist do not reach the one handed out.
                        playlist = new Playlist(this.serializer, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
        } catch (FileNotFoundException ex) {
            // Caught before IOException, of which it is a subclass, so a missing file reports
            // NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            // The stack trace goes to standard error; for callers the status is the only report.
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Covers a SAVE with nothing loaded, a missing filename, and an EXPAND whose filename
        // extra was absent.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        // For a chained EXPAND this moves the status from EXPANDED to SAVING.
        setStatus(PlaylistStatus.SAVING);
        // Replaces the load's serializer, so a cancel arriving now marks this save's serializer
        // instead. onDestroy skips it because the status is SAVING.
        this.serializer = new Playlist.Serializer(playlist);
        try {
            // Serializer.save ignores cancellation, so once started the file is written in full
            // unless an IOException stops it.
            this.serializer.save(this, filename);
            // SAVED is set before the broadcast, so receivers that call readStatus already see it.
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Carries only the filename; unlike the error broadcast, it includes no status.
     */
    private void sendSavedBroadcast(String filename) {
        Intent i = new Intent();
        i.setAction(PREFIX_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(i);
    }

    /**
     * Reads this.status, so callers must set the error status first. Filename and playlist ID are
     * added only when non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistID) {
        Intent i = new Intent();
        i.setAction(PREFIX_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        this.broadcastManager.sendBroadcast(i);
    }

    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent naming this class, with the ACTION_LOAD action that onHandleIntent
        // tests for.
        Intent i = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // Max age 0 accepts a cached file of any age.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }
}
