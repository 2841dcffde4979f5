package com.velverix.skibidi.rusian.musica;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * A list of tracks shared between a screen and the player: the items, the current index, the
 * play order and repeat mode, and header fields that are carried unchanged through expansion and
 * saving. PlaylistBuilder makes one from a screen's resource arrays, PlaylistExpander replaces
 * M3U/PLS entries by the tracks they list, and PlaylistLoader reads and writes it as JSON in the
 * app's files folder. Used on the main thread, except by the managers' workers.
 */
public class Playlist {

    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL, AUTOMATIC }

    private static final String TAG = "Playlist";

    /** Application context for the expander's asset reads; kept by builder, check and loader. */
    private static volatile Context appContext;

    /** The builder path, e.g. "Audio476717/playlist_907237_702461_476717". */
    public String id;
    /** Last segment of the id. */
    public String name;
    /** Id before the last "/": the asset folder of the tracks. */
    public String folder;
    /** Class name of the screen that made this playlist. */
    public String ownerClassName;
    public String description;
    public String tag;
    public String author;
    public String baseDirectory;
    public String targetDirectory;
    public String fileExtension;
    public String copyStrategy;
    public long created;
    public boolean repeatAll;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The player's state, copied here by the screens and the player; never null. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;
    /** Shuffled play order (indexes into items), made by shuffle(). */
    private int[] order;

    private Playlist(String id) {
        this.id = id;
        name = id;
        folder = "";
        if (id != null) {
            int slash = id.lastIndexOf('/');
            if (slash >= 0) {
                name = id.substring(slash + 1);
                folder = id.substring(0, slash);
            }
        }
    }

    private static void remember(Context c) {
        if (c != null) {
            Context app = c.getApplicationContext();
            appContext = app != null ? app : c;
        }
    }

    private static String at(String[] values, int i) {
        return values != null && i < values.length && values[i] != null ? values[i] : "";
    }

    /**
     * True when an entry of the types array is a playlist (M3U/PLS) that must be expanded by a
     * playlist manager before use. Entries with an empty file are skipped.
     */
    public static boolean needsExpansion(Context c, int typesRes, int filesRes) {
        remember(c);
        Resources res = c.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < types.length; i++) {
            String file = at(files, i).trim();
            if (file.length() > 0 && AudioItem.Type.parse(types[i], file) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** True on the main thread, where playlists are meant to be changed; logs a warning otherwise. */
    public static boolean validate() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return true;
        }
        Log.w(TAG, "playlist used off the main thread");
        return false;
    }

    public int size() {
        return items.size();
    }

    /** The item at i, or null for an invalid index. */
    public AudioItem get(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    /** Index of the current item, -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int i) {
        currentIndex = isValidIndex(i) ? i : -1;
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public boolean isCurrentIndex(int i) {
        return isValidIndex(i) && i == currentIndex;
    }

    /** Index of the first item that is the same track as item, -1 if none. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSameTrack(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the first item with this uri, -1 if none. */
    public int indexOf(String uri) {
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public AudioItem getCurrentItem() {
        return get(currentIndex);
    }

    /** Key of item i in the cache map (its uri), null for an invalid index. */
    public String getCacheKey(int i) {
        AudioItem item = get(i);
        return item != null ? item.uri : null;
    }

    /** Makes a new random play order that starts with the current item; the list stays as it is. */
    public void shuffle() {
        ArrayList<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                list.add(i);
            }
        }
        Collections.shuffle(list);
        if (isValidIndex(currentIndex)) {
            list.add(0, currentIndex);
        }
        order = new int[list.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = list.get(i);
        }
    }

    /** Moves to the previous item of the play order, wrapping from the first to the last. */
    public void previous() {
        int n = items.size();
        if (n == 0) {
            currentIndex = -1;
            return;
        }
        int pos = position() - 1;
        if (pos < 0) {
            pos = n - 1;
        }
        currentIndex = indexAt(pos);
    }

    /**
     * Moves to the next item of the play order. MANUAL wraps at the end. AUTOMATIC (a track
     * finished) stays on the track for ONE_TRACK, wraps for ALL_TRACKS and ends (-1) for OFF.
     */
    public void advance(AdvanceReason reason) {
        int n = items.size();
        if (n == 0) {
            currentIndex = -1;
            return;
        }
        boolean automatic = reason == AdvanceReason.AUTOMATIC;
        if (automatic && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        int pos = position() + 1;
        if (pos >= n) {
            if (automatic && repeatMode == RepeatMode.OFF) {
                currentIndex = -1;
                return;
            }
            pos = 0;
        }
        currentIndex = indexAt(pos);
    }

    /** Position of the current item in the play order, -1 when there is none. */
    private int position() {
        if (playbackOrder != PlaybackOrder.SHUFFLE) {
            return currentIndex;
        }
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    private int indexAt(int pos) {
        return playbackOrder == PlaybackOrder.SHUFFLE ? order[pos] : pos;
    }

    /** The same logical playlist (same id); false for null. */
    public boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** This very instance. */
    public boolean isIdenticalTo(Object other) {
        return this == other;
    }

    /**
     * Makes a playlist from a screen's four parallel resource arrays, or (without fromResources)
     * an empty template that a playlist manager expands.
     */
    public static class PlaylistBuilder {
        public String path;
        public String ownerClassName;
        public ExpandMode expandMode;
        public PlaybackOrder shuffleMode;
        public RepeatMode repeatMode;

        private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistBuilder(Context c) {
            remember(c);
        }

        /** Adds one item per non-empty file entry; returns this builder. */
        public PlaylistBuilder fromResources(Context c, int filesRes, int titlesRes, int descriptionsRes,
                int typesRes) {
            remember(c);
            Resources res = c.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                String file = at(files, i).trim();
                if (file.length() > 0) {
                    items.add(new AudioItem(file, at(titles, i), at(descriptions, i),
                            AudioItem.Type.parse(at(types, i), file)));
                }
            }
            return this;
        }

        public Playlist build() {
            Playlist p = new Playlist(path);
            p.ownerClassName = ownerClassName;
            if (expandMode != null) {
                p.expandMode = expandMode;
            }
            if (shuffleMode != null) {
                p.playbackOrder = shuffleMode;
            }
            if (repeatMode != null) {
                p.repeatMode = repeatMode;
            }
            p.created = System.currentTimeMillis();
            p.items.addAll(items);
            return p;
        }
    }

    /**
     * Turns a screen's resource arrays into the full track list on a manager's worker thread:
     * each playlist entry (M3U/M3U8 or PLS, from the assets or over HTTP) is replaced by the
     * tracks it lists. Can be cancelled from another thread.
     */
    public static class PlaylistExpander {
        public String name;
        public String description;
        public String tag;
        public String author;
        public String baseDirectory;
        public String targetDirectory;
        public String fileExtension;
        public String copyStrategy;
        public long created;
        public boolean repeatAll;

        private final String id;
        private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Copies the entries in order, expanding playlist entries; returns this expander. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            started = true;
            running = true;
            try {
                String folder = new Playlist(id).folder;
                for (int i = 0; i < files.length && !cancelled; i++) {
                    String file = at(files, i).trim();
                    if (file.length() == 0) {
                        continue;
                    }
                    String title = at(titles, i);
                    String description = at(descriptions, i);
                    AudioItem.Type type = AudioItem.Type.parse(at(types, i), file);
                    if (type != AudioItem.Type.PLAYLIST) {
                        items.add(new AudioItem(file, title, description, type));
                        continue;
                    }
                    try {
                        expand(folder, file, title, description);
                    } catch (IOException e) {
                        if (!cancelled) {
                            Log.w(TAG, "cannot read playlist " + file, e);
                        }
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        /** The expanded playlist, or null when cancelled or when no track was found. */
        public Playlist build() {
            if (cancelled || items.isEmpty()) {
                return null;
            }
            Playlist p = new Playlist(id);
            if (name != null) {
                p.name = name;
            }
            p.description = description;
            p.tag = tag;
            p.author = author;
            p.baseDirectory = baseDirectory;
            p.targetDirectory = targetDirectory;
            p.fileExtension = fileExtension;
            p.copyStrategy = copyStrategy;
            p.created = created != 0 ? created : System.currentTimeMillis();
            p.repeatAll = repeatAll;
            p.items.addAll(items);
            return p;
        }

        public void cancel() {
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Made, but addTracks has not started. */
        public boolean isPending() {
            return !started;
        }

        /** Inside addTracks. */
        public boolean isRunning() {
            return running;
        }

        /** Reads one playlist file and adds its entries. */
        private void expand(String folder, String file, String title, String description)
                throws IOException {
            List<String> lines;
            URL base = null;
            String assetDir = "";
            if (file.contains("://")) {
                HttpURLConnection c = (HttpURLConnection) new URL(file).openConnection();
                connection = c;
                try {
                    if (cancelled) {
                        return;
                    }
                    c.setConnectTimeout(10000);
                    c.setReadTimeout(10000);
                    c.setInstanceFollowRedirects(true);
                    lines = readLines(c.getInputStream());
                    base = c.getURL();
                } finally {
                    connection = null;
                    c.disconnect();
                }
            } else {
                Context context = appContext;
                if (context == null) {
                    throw new IOException("no context to read assets");
                }
                String path = folder.length() > 0 ? folder + "/" + file : file;
                lines = readLines(context.getAssets().open(path));
                int slash = file.lastIndexOf('/');
                if (slash >= 0) {
                    assetDir = file.substring(0, slash + 1);
                }
            }
            if (cancelled) {
                return;
            }
            boolean pls = file.toLowerCase(Locale.US).endsWith(".pls")
                    || !lines.isEmpty() && "[playlist]".equalsIgnoreCase(lines.get(0).trim());
            if (pls) {
                addPls(lines, base, assetDir, title, description);
            } else {
                addM3u(lines, base, assetDir, title, description);
            }
        }

        /** M3U/M3U8: "#EXTINF:secs,title" before an entry; secs < 0 marks a live stream. */
        private void addM3u(List<String> lines, URL base, String assetDir, String title,
                String description) {
            int n = 0;
            String entryTitle = null;
            boolean live = false;
            for (String raw : lines) {
                if (cancelled) {
                    return;
                }
                String line = raw.trim();
                if (line.startsWith("#EXTINF:")) {
                    String info = line.substring(8);
                    int comma = info.indexOf(',');
                    live = parseNumber(comma >= 0 ? info.substring(0, comma) : info) < 0;
                    entryTitle = comma >= 0 ? info.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    n++;
                    add(line, base, assetDir, entryTitle, title + " " + n, description, live);
                    entryTitle = null;
                    live = false;
                }
            }
        }

        /** PLS: FileN, TitleN and LengthN keys; a length of -1 marks a live stream. */
        private void addPls(List<String> lines, URL base, String assetDir, String title,
                String description) {
            TreeMap<Integer, String[]> entries = new TreeMap<Integer, String[]>();
            String[] keys = { "file", "title", "length" };
            for (String raw : lines) {
                if (cancelled) {
                    return;
                }
                String line = raw.trim();
                int eq = line.indexOf('=');
                if (eq < 0) {
                    continue;
                }
                String key = line.substring(0, eq).trim().toLowerCase(Locale.US);
                for (int k = 0; k < keys.length; k++) {
                    if (key.startsWith(keys[k])) {
                        int number = (int) parseNumber(key.substring(keys[k].length()));
                        if (number > 0) {
                            String[] entry = entries.get(number);
                            if (entry == null) {
                                entry = new String[3];
                                entries.put(number, entry);
                            }
                            entry[k] = line.substring(eq + 1).trim();
                        }
                    }
                }
            }
            int n = 0;
            for (Map.Entry<Integer, String[]> e : entries.entrySet()) {
                if (cancelled) {
                    return;
                }
                String[] entry = e.getValue();
                if (entry[0] != null && entry[0].length() > 0) {
                    n++;
                    boolean live = entry[2] != null && parseNumber(entry[2]) < 0;
                    add(entry[0], base, assetDir, entry[1], title + " " + n, description, live);
                }
            }
        }

        /**
         * Adds one entry. Entries with a scheme are used as they are; relative ones resolve
         * against the playlist's URL, or for an asset playlist become assets beside it.
         */
        private void add(String location, URL base, String assetDir, String entryTitle,
                String fallbackTitle, String description, boolean live) {
            String title = entryTitle != null && entryTitle.length() > 0 ? entryTitle : fallbackTitle;
            AudioItem.Type remote = live ? AudioItem.Type.STREAM : AudioItem.Type.FILE;
            if (location.contains("://")) {
                items.add(new AudioItem(location, title, description, remote));
            } else if (base != null) {
                try {
                    items.add(new AudioItem(new URL(base, location).toString(), title, description, remote));
                } catch (MalformedURLException e) {
                    Log.w(TAG, "bad playlist entry " + location);
                }
            } else if (location.startsWith("/")) {
                items.add(new AudioItem(location, title, description, AudioItem.Type.FILE));
            } else {
                items.add(new AudioItem(assetDir + location, title, description, AudioItem.Type.ASSET));
            }
        }

        private static double parseNumber(String text) {
            try {
                return Double.parseDouble(text.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        /** All lines of a UTF-8 text, or as many as were read before a cancel. */
        private List<String> readLines(InputStream in) throws IOException {
            ArrayList<String> lines = new ArrayList<String>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String line;
                while (!cancelled && (line = reader.readLine()) != null) {
                    lines.add(line);
                }
            } finally {
                reader.close();
            }
            return lines;
        }
    }

    /**
     * Reads (open, then read) or writes (save) a playlist as JSON in the app's files folder. The
     * state may be set to CANCELLED from another thread, which stops a running open.
     */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.IDLE;
        /** When the opened file was saved, epoch ms. */
        public long lastModified;

        private final Playlist toSave;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist toSave) {
            this.toSave = toSave;
        }

        private void finish(LoaderState s) {
            if (state != LoaderState.CANCELLED) {
                state = s;
            }
        }

        /**
         * Reads the file. Throws FileNotFoundException when it is missing; ends FAILED (without
         * throwing) when it is not a playlist file, CANCELLED when cancelled meanwhile.
         */
        public void open(Context c, String fileName) throws IOException {
            remember(c);
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.LOADING;
            File file = new File(c.getFilesDir(), fileName);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                InputStream in = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) > 0) {
                        if (state == LoaderState.CANCELLED) {
                            return;
                        }
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
            try {
                JSONObject o = new JSONObject(bytes.toString("UTF-8"));
                if (!o.has("id") || !o.has("items")) {
                    finish(LoaderState.FAILED);
                    return;
                }
                json = o;
                lastModified = o.optLong("saved", file.lastModified());
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
            }
        }

        /** The playlist of the opened file. */
        public Playlist read(Context c) throws IOException {
            remember(c);
            if (json == null) {
                throw new IOException("no playlist file open");
            }
            try {
                Playlist p = fromJson(json);
                finish(LoaderState.DONE);
                return p;
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException("bad playlist file", e);
            }
        }

        /** Writes the playlist given to the constructor, through a temporary file. */
        public void save(Context c, String fileName) throws IOException {
            remember(c);
            if (toSave == null) {
                throw new IOException("no playlist to save");
            }
            finish(LoaderState.SAVING);
            try {
                byte[] data = toJson(toSave).toString().getBytes("UTF-8");
                File temp = new File(c.getFilesDir(), fileName + ".tmp");
                FileOutputStream out = new FileOutputStream(temp);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                File target = new File(c.getFilesDir(), fileName);
                if (!temp.renameTo(target)) {
                    temp.delete();
                    throw new IOException("cannot write " + target);
                }
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException("cannot write playlist", e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject o = new JSONObject();
            o.put("saved", System.currentTimeMillis());
            o.put("id", p.id);
            o.put("name", p.name);
            o.put("folder", p.folder);
            o.put("ownerClassName", p.ownerClassName);
            o.put("description", p.description);
            o.put("tag", p.tag);
            o.put("author", p.author);
            o.put("created", p.created);
            o.put("repeatAll", p.repeatAll);
            o.put("baseDirectory", p.baseDirectory);
            o.put("targetDirectory", p.targetDirectory);
            o.put("fileExtension", p.fileExtension);
            o.put("copyStrategy", p.copyStrategy);
            o.put("expandMode", p.expandMode.name());
            o.put("playbackOrder", p.playbackOrder.name());
            o.put("repeatMode", p.repeatMode.name());
            o.put("currentIndex", p.currentIndex);
            JSONArray array = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject itemJson = new JSONObject();
                itemJson.put("uri", item.uri);
                itemJson.put("title", item.title);
                itemJson.put("description", item.description);
                itemJson.put("album", item.album);
                itemJson.put("artist", item.artist);
                itemJson.put("year", item.year);
                itemJson.put("type", item.type != null ? item.type.name() : null);
                array.put(itemJson);
            }
            o.put("items", array);
            return o;
        }

        private static Playlist fromJson(JSONObject o) throws JSONException {
            Playlist p = new Playlist(o.getString("id"));
            if (o.has("name")) {
                p.name = o.getString("name");
            }
            if (o.has("folder")) {
                p.folder = o.getString("folder");
            }
            p.ownerClassName = text(o, "ownerClassName");
            p.description = text(o, "description");
            p.tag = text(o, "tag");
            p.author = text(o, "author");
            p.created = o.optLong("created");
            p.repeatAll = o.optBoolean("repeatAll");
            p.baseDirectory = text(o, "baseDirectory");
            p.targetDirectory = text(o, "targetDirectory");
            p.fileExtension = text(o, "fileExtension");
            p.copyStrategy = text(o, "copyStrategy");
            p.expandMode = ExpandMode.valueOf(o.getString("expandMode"));
            p.playbackOrder = PlaybackOrder.valueOf(o.getString("playbackOrder"));
            p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
            JSONArray array = o.getJSONArray("items");
            for (int k = 0; k < array.length(); k++) {
                JSONObject itemJson = array.getJSONObject(k);
                String uri = itemJson.getString("uri");
                AudioItem item = new AudioItem(uri, text(itemJson, "title"), text(itemJson, "description"),
                        AudioItem.Type.valueOf(itemJson.getString("type")));
                item.album = text(itemJson, "album");
                item.artist = text(itemJson, "artist");
                item.year = text(itemJson, "year");
                p.items.add(item);
            }
            p.setCurrentIndex(o.optInt("currentIndex", -1));
            return p;
        }

        /** The string under key, null when absent (null fields are not written). */
        private static String text(JSONObject o, String key) throws JSONException {
            return o.has(key) ? o.getString(key) : null;
        }
    }
}
