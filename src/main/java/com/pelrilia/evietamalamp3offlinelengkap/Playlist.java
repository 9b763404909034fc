/*
 * Holds a playlist in memory and moves it to and from its file. Serializer.load fills a new
 * Playlist line by line through read(), polling its own state so that a cancel from another thread
 * stops it, and Serializer.save writes the same lines back. Expander is a Playlist subclass that
 * takes tracks from parallel arrays, and build() copies it into a plain Playlist. Both helpers
 * expose a volatile state that callers set to CANCELLED and read to learn how a run ended.
 */
package com.pelrilia.evietamalamp3offlinelengkap;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: id, name, metadata, options, settings, extras and tracks. The Serializer saves it to
 * and loads it from a text file of the app's files folder: a "key=value" line for each of id,
 * name, metadata, options, settings and extras, then a "track=" line for each track, whose value
 * is its file, title, description and track type, separated by tabs. The time the file was last
 * written is the time it was saved. The Expander builds a playlist from string arrays.
 */
public class Playlist {
    String id = "";
    String name = "";
    String metadata = "";
    String options = "";
    String settings = "";
    String extras = "";
    final List<Track> tracks = new ArrayList<>();

    static final class Track {
        final String file;
        final String title;
        final String description;
        final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    Playlist() {
    }

    Playlist(Playlist from) {
        id = from.id;
        name = from.name;
        metadata = from.metadata;
        options = from.options;
        settings = from.settings;
        extras = from.extras;
        // The new list holds the same Track objects; Track has only final fields, so neither copy
        // can change a track the other sees.
        tracks.addAll(from.tracks);
    }

    /**
     * The playlist that the serializer loaded.
     */
    Playlist(Serializer serializer, Context context) {
        this(serializer.playlist);
    }

    /**
     * Takes one line of a playlist file; false when it is none of the lines that the file has.
     */
    private boolean read(String line) {
        // A line with no '=' gives split -1, an empty key and the whole line as value, so it falls
        // through to default.
        int split = line.indexOf('=');
        String value = line.substring(split + 1);
        // The key includes the '=', so id=abc matches "id=" with value abc; a repeated key keeps
        // the last value.
        switch (line.substring(0, split + 1)) {
            case "id=": id = value; break;
            case "name=": name = value; break;
            case "metadata=": metadata = value; break;
            case "options=": options = value; break;
            case "settings=": settings = value; break;
            case "extras=": extras = value; break;
            case "track=":
                // Limit -1 keeps trailing empty fields, so a track with an empty type still has
                // four. A value holding a tab or newline would not read back as written.
                String[] fields = value.split("\t", -1);
                if (fields.length != 4) {
                    return false;
                }
                tracks.add(new Track(fields[0], fields[1], fields[2], fields[3]));
                break;
            default:
                // Empty lines are skipped; any other unknown line fails the load.
                return line.isEmpty();
        }
        return true;
    }

    static class Serializer {
        enum State { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

        /**
         * Volatile because PlaylistManager sets CANCELLED from the main thread while load runs on
         * its worker thread.
         */
        volatile State state = State.PENDING;
        /**
         * When the loaded file was saved, in milliseconds since 1970.
         */
        long timestamp;
        Playlist playlist;

        Serializer() {
        }

        Serializer(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Ends FAILED when a line is not one of a playlist file, and stops when cancelled.
         */
        void load(Context context, String filename) throws IOException {
            // A missing file makes FileInputStream throw FileNotFoundException after the state is
            // already RUNNING.
            File file = context.getFileStreamPath(filename);
            playlist = new Playlist();
            state = State.RUNNING;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
                timestamp = file.lastModified();
                // Cancellation is polled before every line, and a cancelled load leaves the partly
                // filled playlist in this.playlist.
                for (String line; !isCancelled() && (line = reader.readLine()) != null; ) {
                    if (!playlist.read(line)) {
                        state = State.FAILED;
                        return;
                    }
                }
            }
            if (!isCancelled()) {
                state = State.FINISHED;
            }
        }

        void save(Context context, String filename) throws IOException {
            // save never looks at its state, so marking it CANCELLED does not stop a write, and a
            // CANCELLED set earlier is overwritten here.
            state = State.RUNNING;
            // openFileOutput with MODE_PRIVATE replaces any earlier file; an exception while
            // writing leaves the state RUNNING.
            try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
                writer.write("id=" + playlist.id + "\nname=" + playlist.name + "\nmetadata=" + playlist.metadata
                        + "\noptions=" + playlist.options + "\nsettings=" + playlist.settings + "\nextras=" + playlist.extras + "\n");
                for (Track track : playlist.tracks) {
                    writer.write("track=" + track.file + "\t" + track.title + "\t" + track.description + "\t" + track.type + "\n");
                }
            }
            state = State.FINISHED;
        }
    }

    /**
     * A playlist being built: the fields are set directly, the tracks come from addTracks.
     */
    static class Expander extends Playlist {
        enum State { PENDING, RUNNING, CANCELLED, FINISHED }

        volatile State state = State.PENDING;

        Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Adds a track for each file, with the title, description and track type at its index.
         */
        Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel made before the first call stays in place, and then no tracks are added.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            // titles, descriptions and trackTypes need at least files.length entries, or the index
            // throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // A second call after FINISHED adds more tracks and stays FINISHED.
            if (!isCancelled()) {
                state = State.FINISHED;
            }
            return this;
        }

        Playlist build() {
            // The copy is a plain Playlist with its own track list, so later changes to the
            // Expander do not reach it.
            return new Playlist(this);
        }
    }
}
