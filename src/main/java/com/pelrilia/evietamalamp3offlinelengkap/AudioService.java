/*
 * Keeps the latest playlist handed over by PlaylistManager, whether just loaded fresh or just
 * expanded; each call replaces the previous one.
 */
package com.pelrilia.evietamalamp3offlinelengkap;

/**
 * The player's side of the playlist. The player itself is not part of this code: here it keeps
 * the playlist that the playlist manager last handed it.
 */
public final class AudioService {

    /**
     * Volatile because PlaylistManager sets it from its worker thread.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
