/*
 * Holds a playlist's fields and tracks, along with two helpers that fill one. PlaylistFile reads
 * or writes a playlist in a private app file, and PlaylistExpander collects tracks from parallel
 * arrays before building a Playlist. Each helper keeps a volatile state that another thread can
 * set to cancel it. Each checks that state only between tracks, so a cancel takes effect at the
 * next track, not at once. The Context-taking constructor copies a PlaylistFile's playlist, so the
 * file is loaded first and wrapped after.
 */
package com.norlerex.ahmed;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** A playlist: what it is and its tracks. */
public class Playlist {

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public String id;
    public String name;
    public String description;
    public String artwork;
    public String author;
    public String category;
    /**
     * The constructor copies the given tracks into this list, so later changes to the caller's
     * list are not seen here.
     */
    public final List<Track> tracks = new ArrayList<>();

    private Playlist(String id, String name, String description, String artwork, String author, String category,
                     List<Track> tracks) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.artwork = artwork;
        this.author = author;
        this.category = category;
        this.tracks.addAll(tracks);
    }

    /**
     * The new Playlist gets its own track list, so tracks the file adds after this call do not
     * appear in it.
     */
    public Playlist(PlaylistFile file, Context context) {
        this(file.playlist.id, file.playlist.name, file.playlist.description, file.playlist.artwork,
                file.playlist.author, file.playlist.category, file.playlist.tracks);
    }

    /** A playlist in the app's file of its name, as save writes it and load reads it. */
    public static class PlaylistFile {

        public enum FileState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED,
            FAILED
        }

        /**
         * Volatile, so a CANCELLED written by another thread is seen by the load loop's check.
         */
        public volatile FileState state = FileState.PENDING;
        /** When the file was saved. */
        public long timestampMillis;
        private final Playlist playlist;

        public PlaylistFile() {
            // Blank fields and an empty track list give load something to fill in.
            this(new Playlist("", "", "", "", "", "", new ArrayList<Track>()));
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return FileState.CANCELLED.equals(state);
        }

        /** Reads the file; a cancel stops it between tracks. FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws IOException {
            // This overwrites any earlier state, so a cancel counts only once load has begun.
            state = FileState.RUNNING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                // The reads must mirror save's writes exactly: a long timestamp, six UTF strings,
                // an int count, then four strings per track.
                timestampMillis = in.readLong();
                playlist.id = in.readUTF();
                playlist.name = in.readUTF();
                playlist.description = in.readUTF();
                playlist.artwork = in.readUTF();
                playlist.author = in.readUTF();
                playlist.category = in.readUTF();
                // The cancel check runs before each track, and tracks already read stay in the
                // list. Tracks are appended, so loading twice into one PlaylistFile doubles them.
                for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
                    playlist.tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
            } catch (IOException e) {
                // The state records the failure, including FileNotFoundException, before the
                // exception goes on to the caller.
                state = FileState.FAILED;
                throw e;
            }
            // After a cancel the state stays CANCELLED and the playlist holds only the tracks read
            // so far.
            if (!isCancelled()) {
                state = FileState.DONE;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = FileState.RUNNING;
            // The timestamp is taken before writing and stays set even if the write fails.
            timestampMillis = System.currentTimeMillis();
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                out.writeLong(timestampMillis);
                for (String value : new String[]{playlist.id, playlist.name, playlist.description,
                        playlist.artwork, playlist.author, playlist.category}) {
                    out.writeUTF(value);
                }
                // The count goes before the tracks so that load knows how many track records to
                // read.
                out.writeInt(playlist.tracks.size());
                for (Track track : playlist.tracks) {
                    out.writeUTF(track.file);
                    out.writeUTF(track.title);
                    out.writeUTF(track.description);
                    out.writeUTF(track.type);
                }
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
            // save never checks for a cancel, so a save without an error always ends DONE.
            state = FileState.DONE;
        }
    }

    /** Builds a playlist of the given id and name from the tracks that string arrays list. */
    public static class PlaylistExpander {

        public enum ExpandState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        /**
         * Volatile, so a cancel() from another thread is seen by the addTracks loop and by build.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        public String description = "";
        public String artwork = "";
        public String author = "";
        public String category = "";
        private final String id;
        private final String name;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        private static String at(String[] values, int index) {
            // A shorter array gives "" past its end. For example, with 3 files and 2 titles, the
            // third track's title is "".
            return index < values.length ? values[index] : "";
        }

        /** Adds a track for each file, with the title, description and type at its index; a cancel stops it. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // As with load, this overwrites a CANCELLED set before the call.
            state = ExpandState.RUNNING;
            // The loop runs over files only, so extra entries in the other arrays are ignored.
            // Each call appends, so calls can add tracks in batches.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            return this;
        }

        public Playlist build() {
            if (isCancelled()) {
                // After a cancel there is no playlist, so callers must handle null.
                return null;
            }
            state = ExpandState.DONE;
            // The constructor copies the collected tracks, so later addTracks calls do not change
            // a playlist already built.
            return new Playlist(id, name, description, artwork, author, category, tracks);
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return ExpandState.CANCELLED.equals(state);
        }
    }
}
