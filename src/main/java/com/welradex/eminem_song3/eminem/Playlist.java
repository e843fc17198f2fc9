/*
 * Holds a playlist's metadata and track list, plus two helpers that produce one. PlaylistLoader
 * converts between a Playlist and the JSON object kept in its json field. Either build it from a
 * Playlist and call save(), or create it empty, call load() and then toPlaylist(); without one of
 * those first steps json is null. PlaylistExpander builds a new playlist from parallel string
 * arrays, and its volatile state lets another thread cancel it.
 */
package com.welradex.eminem_song3.eminem;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks.
 */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String artwork;
    public String author;
    public String genre;
    public final List<AudioItem> tracks = new ArrayList<AudioItem>();

    /**
     * Loads a playlist from an app file, or saves one to it, as JSON.
     */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * It is volatile so that a thread polling isLoading() or isCancelled() sees the value set
         * by the thread running load or save.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the loaded file was written, in milliseconds. */
        public long lastModified;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    // JSONObject.put with a null value removes the key instead of storing it, so
                    // null fields are absent from the saved JSON. toPlaylist reads them back as
                    // null through optString's null fallback.
                    tracks.put(new JSONObject().put("title", track.title).put("location", track.location)
                            .put("description", track.description).put("type", track.type));
                }
                json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("artwork", playlist.artwork)
                        .put("author", playlist.author).put("genre", playlist.genre).put("tracks", tracks);
            } catch (JSONException e) {
                // put throws the checked JSONException, and it is rethrown unchecked so the
                // constructor need not declare it.
                throw new IllegalArgumentException(e);
            }
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file can't be read
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            try (FileInputStream in = context.openFileInput(filename)) {
                // This runs only after openFileInput has succeeded, since a missing file makes
                // openFileInput throw FileNotFoundException first. getFileStreamPath resolves the
                // same name in the app's files directory.
                lastModified = context.getFileStreamPath(filename).lastModified();
                // The whole file is read into memory. Content that is not a JSON object makes the
                // constructor throw JSONException, which is rethrown as IOException with state
                // FAILED.
                json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                state = LoaderState.FAILED;
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
            // If another thread changed state while the file was read, for example to CANCELLED,
            // that value is kept instead of being overwritten with LOADED.
            if (state == LoaderState.LOADING) state = LoaderState.LOADED;
        }

        public Playlist toPlaylist(Context context) {
            Playlist playlist = new Playlist();
            // Each field falls back to null when its key is missing, and a non-string value is
            // converted to its string form.
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title", null);
            playlist.description = json.optString("description", null);
            playlist.artwork = json.optString("artwork", null);
            playlist.author = json.optString("author", null);
            playlist.genre = json.optString("genre", null);
            JSONArray tracks = json.optJSONArray("tracks");
            // A missing tracks entry, or one that is not an array, yields a playlist with no
            // tracks rather than an error.
            for (int i = 0; (tracks != null) && (i < tracks.length()); i++) {
                JSONObject track = tracks.optJSONObject(i);
                AudioItem item = new AudioItem();
                item.title = track.optString("title", null);
                item.location = track.optString("location", null);
                item.description = track.optString("description", null);
                item.type = track.optString("type", null);
                playlist.tracks.add(item);
            }
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            // MODE_PRIVATE replaces any existing file of this name instead of appending to it.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            // As in load(), a state set by another thread during the write is kept instead of
            // SAVED.
            if (state == LoaderState.SAVING) state = LoaderState.SAVED;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Makes a playlist with tracks from a stub's id and title.
     */
    public static class PlaylistExpander {
        private enum ExpanderState { STARTED, RUNNING, FINISHED, CANCELLED }

        public String description;
        public String artwork;
        public String author;
        public String genre;
        private final Playlist playlist = new Playlist();
        private volatile ExpanderState state = ExpanderState.STARTED;

        public PlaylistExpander(String id, String title) {
            playlist.id = id;
            playlist.title = title;
        }

        /** Adds a track for each file, with the title, description and type at its index. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only the first call moves STARTED to RUNNING, and a cancelled expander stays
            // cancelled.
            if (state == ExpanderState.STARTED) state = ExpanderState.RUNNING;
            // Cancellation is checked before each track, so cancel() from another thread stops the
            // loop partway. Every array is indexed by the files index, so each must be at least as
            // long as files: with 3 files and 2 titles, the call throws
            // ArrayIndexOutOfBoundsException at i = 2.
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                AudioItem item = new AudioItem();
                item.location = files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                item.type = trackTypes[i];
                playlist.tracks.add(item);
            }
            return this;
        }

        /** @return the playlist, or null when the expansion was cancelled */
        public Playlist build() {
            // A cancelled expander returns null even when every track was added. The metadata
            // fields are copied only here, so values set after addTracks still take effect.
            if (isCancelled()) return null;
            state = ExpanderState.FINISHED;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.genre = genre;
            return playlist;
        }

        public boolean isStarted() {
            return state == ExpanderState.STARTED;
        }

        public boolean isRunning() {
            return state == ExpanderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }
    }
}
