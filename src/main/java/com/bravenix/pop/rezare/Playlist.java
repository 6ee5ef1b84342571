/*
 * Holds a track list as parallel arrays of files, titles, descriptions and track types, plus one
 * AudioItem per index, along with the current index and the shuffle and repeat modes. Builder and
 * ExpandTask join arrays with concat and construct a playlist. LoadTask copies a playlist's
 * fields, saves them as JSON to private storage and reads them back, and the LoadTask constructor
 * of Playlist rebuilds a playlist from it. next and previous map the current index to a position
 * in play order, step that position and map it back to an index.
 */
package com.bravenix.pop.rezare;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with the current track and the shuffle and repeat modes that decide which
 * track comes next. The tracks are kept as the four arrays they are built from (files, titles,
 * descriptions, track types) and as {@link AudioItem}s.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum UpdateMode { MANUAL, AUTOMATIC }

    /** Why the playlist moves on: the user asked, or the track ended. */
    public enum AdvanceReason { MANUAL, TRACK_END }

    /**
     * Shared by all playlists and created lazily by initShuffle, so every shuffle draws from the
     * same generator.
     */
    private static Random random;

    public String id;
    public String name;
    public Builder.TrackSource source;
    /** The asset folder of the tracks, or null for the root of the assets. */
    public String folder;
    /** The activity that shows this playlist. */
    public String activityClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public int startIndex;
    public List<AudioItem> items = new ArrayList<>();
    /** The play order of the track indexes while shuffling. */
    public List<Integer> shuffleOrder;
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * Defaults to construction time; the LoadTask constructor overwrites it with the saved value
     * so the age survives a save and load.
     */
    long creationTime = System.currentTimeMillis();
    /**
     * -1 means no current track, and getItem then returns null.
     */
    private int currentIndex = -1;

    /**
     * Each of the four arrays must be at least files.length long, because index i is read from all
     * of them; a shorter one throws ArrayIndexOutOfBoundsException. The arrays are kept by
     * reference.
     */
    private Playlist(String id, String name, String[] files, String[] titles, String[] descriptions,
                     String[] trackTypes) {
        this.id = id;
        this.name = name;
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.trackTypes = trackTypes;
        for (int i = 0; i < files.length; ++i) {
            items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.parse(trackTypes[i])));
        }
    }

    /** The playlist that a {@link LoadTask} has loaded. */
    public Playlist(LoadTask task, Context context) {
        // The task's arrays must already be loaded or copied; a null files array throws a
        // NullPointerException in the item loop.
        this(task.id, task.name, task.files, task.titles, task.descriptions, task.trackTypes);
        folder = task.folder;
        activityClassName = task.activityClassName;
        creationTime = task.creationTime;
        // The saved index is not checked against the size; an out-of-range one just makes getItem
        // return null.
        currentIndex = task.currentIndex;
    }

    /** Whether the app's playlist is built and saved by the playlist manager. */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public static void initShuffle() {
        if (random == null) {
            random = new Random();
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 is excluded explicitly, so an unset index never matches, even when asked about -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isSamePlaylist(Playlist other) {
        // Only ids are compared, so playlists with the same id but different tracks count as the
        // same, and so do two with null ids.
        return other != null && Equality.areEqual(id, other.id);
    }

    /** Makes a new random play order of all tracks. */
    public void shuffle() {
        // Builds the list 0..size()-1 and permutes it, replacing any earlier order; for three
        // tracks it might give [2, 0, 1]. If the track count changes later, isShuffled turns false
        // until shuffle runs again.
        initShuffle();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); ++i) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /**
     * Moves to the next track in play order. At a track's end, ONE_TRACK keeps the track and OFF
     * stops after the last; otherwise the order wraps around to the first.
     *
     * @return false when there is no next track to play
     */
    public boolean next(AdvanceReason reason) {
        if (size() == 0) {
            return false;
        }
        // Only a track end repeats the track; a manual skip under ONE_TRACK still advances. With
        // no valid current track, it moves on instead of repeating.
        if (reason == AdvanceReason.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With currentIndex -1 the position becomes 0, so next starts at the first track in play
        // order. While shuffled, indexOf returns -1 for an index missing from the order, which has
        // the same result.
        int position = getOrderPosition() + 1;
        // Example: three tracks in order, current 2, so position 3. At a track end with OFF, next
        // returns false and the current index stays 2; with ALL_TRACKS or a manual skip, it wraps
        // to 0.
        if (position >= size()) {
            if (reason == AdvanceReason.TRACK_END && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = getIndexAt(position);
        return true;
    }

    /** Moves to the previous track in play order, from the first to the last. */
    public boolean previous() {
        if (size() == 0) {
            return false;
        }
        // From position 0, or from -2 when nothing is current, the position is negative and wraps
        // to the last one. With four tracks and current 0 in order, previous selects 3.
        int position = getOrderPosition() - 1;
        currentIndex = getIndexAt(position < 0 ? size() - 1 : position);
        return true;
    }

    private boolean isShuffled() {
        // The order is used only if its length equals size(); a stale order is ignored and plain
        // index order is used.
        return shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size();
    }

    private int getOrderPosition() {
        // Maps the current track index to its place in play order; getIndexAt is the inverse.
        return isShuffled() ? shuffleOrder.indexOf(currentIndex) : currentIndex;
    }

    private int getIndexAt(int position) {
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    private static String[] concat(String[] first, String[] second) {
        // copyOf pads the new array with nulls to the combined length, and arraycopy then fills
        // the tail; joining lengths 2 and 3 puts the second array's items at 4 slots 2 to 4 of 5.
        String[] all = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }

    /** Builds a playlist from track arrays. */
    public static class Builder {

        public enum TrackSource { RESOURCES }

        public String id;
        public String name;
        public String activityClassName;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public TrackSource trackSource;
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] trackTypes = new String[0];

        public Builder(Context context) {
        }

        /**
         * The arrays stay parallel only if each call passes four arrays of equal length, since the
         * Playlist constructor reads all four at every files index.
         */
        public void addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = concat(this.files, files);
            this.titles = concat(this.titles, titles);
            this.descriptions = concat(this.descriptions, descriptions);
            this.trackTypes = concat(this.trackTypes, trackTypes);
        }

        /**
         * The playlist shares the builder's current arrays. Later addTracks calls make new arrays
         * through concat, so they don't change a playlist already built. The new playlist starts
         * with no current track and no shuffle order.
         */
        public Playlist build() {
            Playlist playlist = new Playlist(id, name, files, titles, descriptions, trackTypes);
            playlist.source = trackSource;
            playlist.activityClassName = activityClassName;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Saves a playlist to a file in the app's private storage and loads it back, keeping the time
     * the playlist was made and its current track.
     */
    public static class LoadTask {

        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile, so a state written on one thread, such as CANCELLED set while load runs, is
         * seen by the thread reading it.
         */
        public volatile State state = State.PENDING;
        public long creationTime;
        int currentIndex = -1;
        String id;
        String name;
        String folder;
        String activityClassName;
        String[] files;
        String[] titles;
        String[] descriptions;
        String[] trackTypes;

        public LoadTask() {
        }

        /**
         * Copies the array references, so a save writes the playlist's arrays as they are at save
         * time.
         */
        public LoadTask(Playlist playlist) {
            id = playlist.id;
            name = playlist.name;
            folder = playlist.folder;
            activityClassName = playlist.activityClassName;
            creationTime = playlist.creationTime;
            currentIndex = playlist.currentIndex;
            files = playlist.files;
            titles = playlist.titles;
            descriptions = playlist.descriptions;
            trackTypes = playlist.trackTypes;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            String text;
            try {
                // In org.json, putting a null value removes the key, so null id, name, folder or
                // activity class are left out and load reads them back as null through optString.
                text = new JSONObject().put("id", id).put("name", name).put("folder", folder)
                        .put("activityClassName", activityClassName).put("creationTime", creationTime).put("currentIndex", currentIndex)
                        .put("files", new JSONArray(Arrays.asList(files)))
                        .put("titles", new JSONArray(Arrays.asList(titles)))
                        .put("descriptions", new JSONArray(Arrays.asList(descriptions)))
                        .put("trackTypes", new JSONArray(Arrays.asList(trackTypes))).toString();
            } catch (JSONException e) {
                // Turns a JSON failure into the IOException the method declares, after marking the
                // task FAILED.
                state = State.FAILED;
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any existing file of that name.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                // UTF-8 matches the decoding in load.
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            state = State.FINISHED;
        }

        /** @throws FileNotFoundException where there is no such file */
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                // A missing file throws FileNotFoundException here, which the IOException catch
                // marks FAILED and rethrows.
                InputStream in = context.openFileInput(filename);
                try {
                    byte[] buffer = new byte[8192];
                    // Reads 8 KB chunks until the end of the stream or a cancel, which is checked
                    // between chunks.
                    for (int count; (count = in.read(buffer)) > 0 && !isCancelled(); ) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                // A cancelled load returns before parsing, so state stays CANCELLED and the fields
                // keep their earlier values.
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // The strings are optional and fall back to null; creationTime and the four arrays
                // are required, and a missing one throws a JSONException that becomes an
                // IOException.
                id = json.optString("id", null);
                name = json.optString("name", null);
                folder = json.optString("folder", null);
                activityClassName = json.optString("activityClassName", null);
                creationTime = json.getLong("creationTime");
                // A missing index gives -1, no current track.
                currentIndex = json.optInt("currentIndex", -1);
                files = toArray(json.getJSONArray("files"));
                titles = toArray(json.getJSONArray("titles"));
                descriptions = toArray(json.getJSONArray("descriptions"));
                trackTypes = toArray(json.getJSONArray("trackTypes"));
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            state = State.FINISHED;
        }

        /**
         * Copies element by element into a String array of the same length; an empty JSON array
         * gives an empty array.
         */
        private static String[] toArray(JSONArray array) throws JSONException {
            String[] strings = new String[array.length()];
            for (int i = 0; i < strings.length; ++i) {
                strings[i] = array.getString(i);
            }
            return strings;
        }
    }

    /** Adds tracks to a playlist's own and makes the expanded playlist. */
    public static class ExpandTask {

        public enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        public volatile State state = State.PENDING;
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;
        private final String id;
        private final String name;

        public ExpandTask(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Returns this so calls can be chained. A task already cancelled skips the join. Otherwise
         * the state goes RUNNING and then FINISHED in the same call, unless a cancel arrives
         * between the two checks, which leaves it CANCELLED.
         */
        public ExpandTask addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (!isCancelled()) {
                state = State.RUNNING;
                this.files = concat(this.files, files);
                this.titles = concat(this.titles, titles);
                this.descriptions = concat(this.descriptions, descriptions);
                this.trackTypes = concat(this.trackTypes, trackTypes);
            }
            if (!isCancelled()) {
                state = State.FINISHED;
            }
            return this;
        }

        /**
         * The new playlist takes the default modes and no current track; none of the task's state
         * is checked.
         */
        public Playlist toPlaylist() {
            return new Playlist(id, name, files, titles, descriptions, trackTypes);
        }
    }
}
