/*
 * Holds a playlist's properties and tracks, plus two ways to produce one. PlaylistStorage writes a
 * playlist as one JSON object to an app-private file, together with its save time, and reads it
 * back; PlaylistExpander builds a playlist from parallel arrays of track files, titles,
 * descriptions and types. Each keeps a volatile state that moves forward only through advance,
 * whose compare-and-set never overwrites CANCELLED. Each also checks for a cancel before every
 * track, so a cancel from another thread stops it partway through the list.
 */
package com.welleVio;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A playlist: its properties and its tracks. PlaylistStorage saves it to and loads it from the
 * app's files; PlaylistExpander builds one from resource arrays.
 */
public class Playlist
{
    public String id;
    public String name;
    public String title;
    /**
     * Base directory for relative uris of "file" tracks; ItemResolver joins it with the track's
     * uri, and a null rootPath leaves such a track without a uri.
     */
    public String rootPath;
    public String cacheDir;
    /**
     * Other relative track uris are resolved against this as a URI reference; when it is null they
     * stay unresolved.
     */
    public String baseUri;
    public String author;
    public String artwork;
    public String summary;
    public String category;
    public String artist;
    public String album;
    /**
     * Position of a track in items; it is saved and loaded with the rest, and a file without it
     * loads as 0.
     */
    public int currentIndex;
    public List<AudioItem> items = new ArrayList<>();

    public Playlist()
    {
    }

    /**
     * Copies the properties of source, not its items.
     */
    Playlist(Playlist source)
    {
        id = source.id;
        name = source.name;
        title = source.title;
        rootPath = source.rootPath;
        cacheDir = source.cacheDir;
        baseUri = source.baseUri;
        author = source.author;
        artwork = source.artwork;
        summary = source.summary;
        category = source.category;
        artist = source.artist;
        album = source.album;
        // items is left alone, so the copy starts with its own empty list and never shares tracks
        // with source.
        currentIndex = source.currentIndex;
    }

    /**
     * Saves a playlist with its save time, or loads one. The managers cancel a load from another
     * thread by setting state to CANCELLED; load then stops at its next step.
     */
    public static class PlaylistStorage
    {
        public enum LoaderState
        {
            READY, STARTED, RUNNING, FINISHED, CANCELLED, ERROR
        }

        /**
         * Volatile, so a CANCELLED written on another thread is seen by load's per-track
         * isCancelled checks.
         */
        public volatile LoaderState state = LoaderState.READY;
        private static final AtomicReferenceFieldUpdater<PlaylistStorage, LoaderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistStorage.class, LoaderState.class, "state");
        /** The save time of the playlist last saved or loaded, in milliseconds. */
        public long lastModified;
        /**
         * Set by the constructor for save, or replaced by load once every track is read; save
         * needs it to be non-null.
         */
        private Playlist playlist;

        public PlaylistStorage()
        {
        }

        public PlaylistStorage(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Moves owner's state to next unless it is CANCELLED, and says whether it did. A cancel is
         * written from another thread, so a check-then-set could overwrite it; compareAndSet cannot.
         */
        static <T> boolean advance(AtomicReferenceFieldUpdater<T, LoaderState> updater, T owner, LoaderState next)
        {
            LoaderState current;
            // Example: state is STARTED and next is RUNNING; if a cancel lands between get and
            // compareAndSet, the set fails because the state no longer matches STARTED, so the
            // loop reads CANCELLED and returns false instead of overwriting it.
            do
            {
                current = updater.get(owner);
                if (current == LoaderState.CANCELLED)
                {
                    return false;
                }
            }
            while (!updater.compareAndSet(owner, current, next));
            return true;
        }

        public boolean isStarted()
        {
            return state == LoaderState.STARTED;
        }

        public boolean isRunning()
        {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasError()
        {
            return state == LoaderState.ERROR;
        }

        /**
         * A missing file throws FileNotFoundException; a malformed one leaves hasError() true.
         */
        public void load(Context context, String filename) throws IOException
        {
            // An already cancelled storage returns before touching the file. If opening or reading
            // the file throws, the IOException passes to the caller and state stays at STARTED.
            if (!advance(STATE, this, LoaderState.STARTED))
            {
                return;
            }
            String text;
            try (InputStream in = context.openFileInput(filename))
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0)
                {
                    bytes.write(buffer, 0, count);
                }
                text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            }
            try
            {
                JSONObject json = new JSONObject(text);
                // The move to RUNNING happens only after the text parses, so a cancel that arrives
                // during the read still stops the load here.
                if (!advance(STATE, this, LoaderState.RUNNING))
                {
                    return;
                }
                Playlist loaded = new Playlist();
                // getLong and getJSONArray throw JSONException when their key is missing, which
                // ends in ERROR; the other fields are optional and fall back to null or 0.
                // lastModified keeps this value even if the load stops later.
                lastModified = json.getLong("lastModified");
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.title = json.optString("title", null);
                loaded.rootPath = json.optString("rootPath", null);
                loaded.cacheDir = json.optString("cacheDir", null);
                loaded.baseUri = json.optString("baseUri", null);
                loaded.author = json.optString("author", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.summary = json.optString("summary", null);
                loaded.category = json.optString("category", null);
                loaded.artist = json.optString("artist", null);
                loaded.album = json.optString("album", null);
                loaded.currentIndex = json.optInt("currentIndex");
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++)
                {
                    // If this returns, playlist keeps its earlier value, whatever tracks were
                    // already read.
                    if (isCancelled())
                    {
                        return;
                    }
                    JSONObject item = items.getJSONObject(i);
                    loaded.items.add(new AudioItem(item.optString("title", null), item.optString("uri", null),
                            item.optString("description", null), item.optString("type", null)));
                }
                // The field is replaced only after every track is read, so a stopped load never
                // exposes a partial list.
                playlist = loaded;
                // If a cancel arrived after the loop, this advance does nothing and CANCELLED
                // stays, while playlist already holds the result.
                advance(STATE, this, LoaderState.FINISHED);
            }
            catch (JSONException e)
            {
                // Bad JSON or a missing required key ends here; the JSONException is not rethrown,
                // and a cancel that came first keeps CANCELLED.
                advance(STATE, this, LoaderState.ERROR);
            }
        }

        /**
         * The playlist that load read, or null when it did not finish.
         */
        public Playlist toPlaylist(Context context)
        {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException
        {
            try
            {
                JSONObject json = new JSONObject();
                // The save time is taken while the JSON is built and stays in lastModified even if
                // writing the file fails.
                lastModified = System.currentTimeMillis();
                json.put("lastModified", lastModified);
                // Android's JSONObject drops a key whose value is null, so null properties are
                // left out and load reads them back as null.
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("rootPath", playlist.rootPath);
                json.put("cacheDir", playlist.cacheDir);
                json.put("baseUri", playlist.baseUri);
                json.put("author", playlist.author);
                json.put("artwork", playlist.artwork);
                json.put("summary", playlist.summary);
                json.put("category", playlist.category);
                json.put("artist", playlist.artist);
                json.put("album", playlist.album);
                json.put("currentIndex", playlist.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items)
                {
                    items.put(new JSONObject().put("title", item.title).put("uri", item.uri)
                            .put("description", item.description).put("type", item.type));
                }
                json.put("items", items);
                // MODE_PRIVATE replaces any earlier file of that name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
                {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            catch (JSONException e)
            {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from the resource arrays of its tracks: the new playlist takes this
     * expander's properties, which the managers copy from the current playlist.
     */
    public static class PlaylistExpander extends Playlist
    {
        /**
         * A state separate from PlaylistStorage's, moved with the same advance so that a cancel
         * wins over a racing step.
         */
        public volatile PlaylistStorage.LoaderState state = PlaylistStorage.LoaderState.READY;
        private static final AtomicReferenceFieldUpdater<PlaylistExpander, PlaylistStorage.LoaderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistExpander.class, PlaylistStorage.LoaderState.class, "state");
        /**
         * Parallel arrays in which entry i of each describes one track, so titles, descriptions
         * and types need at least as many entries as files.
         */
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        public PlaylistExpander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        public boolean isStarted()
        {
            return state == PlaylistStorage.LoaderState.STARTED;
        }

        public boolean isRunning()
        {
            return state == PlaylistStorage.LoaderState.RUNNING;
        }

        public boolean isCancelled()
        {
            return state == PlaylistStorage.LoaderState.CANCELLED;
        }

        /**
         * A plain volatile write; once it lands, the compare-and-set in advance makes every later
         * advance fail.
         */
        public void cancel()
        {
            state = PlaylistStorage.LoaderState.CANCELLED;
        }

        public PlaylistExpander withResources(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            // Moves READY to STARTED; on a cancelled expander it does nothing, and build then
            // returns null.
            PlaylistStorage.advance(STATE, this, PlaylistStorage.LoaderState.STARTED);
            return this;
        }

        /**
         * One track per entry of the files array; returns null once cancelled.
         */
        public Playlist build()
        {
            // withResources must run first; advance checks only for CANCELLED, not for STARTED.
            if (!PlaylistStorage.advance(STATE, this, PlaylistStorage.LoaderState.RUNNING))
            {
                return null;
            }
            // The copy constructor takes this expander's properties, so the result is a plain
            // Playlist and not the expander itself.
            Playlist playlist = new Playlist(this);
            for (int i = 0; i < files.length; i++)
            {
                if (isCancelled())
                {
                    return null;
                }
                // Example: with two files, track 1 takes titles[1], files[1] as its uri,
                // descriptions[1] and types[1].
                playlist.items.add(new AudioItem(titles[i], files[i], descriptions[i], types[i]));
            }
            // A cancel that arrives after the loop makes this advance fail, yet the built playlist
            // is still returned.
            PlaylistStorage.advance(STATE, this, PlaylistStorage.LoaderState.FINISHED);
            return playlist;
        }
    }
}
