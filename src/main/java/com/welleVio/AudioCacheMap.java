package com.welleVio;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The cached audio files by key (the URL they come from), least recently used first. The methods
 * are synchronized because AudioCacheUpdater works on maps from its worker thread.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * Stands for "no map yet"; it holds no items.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Folder of the cache files under the shared music folder.
     */
    private static final String BASE_FOLDER = "AudioCache";

    public DeleteListener deleteListener;
    public CacheControl.StatusListener statusListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;

        // In access order, so the eldest entry is the least recently used one
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                if (size() > maxSize)
                {
                    deleteFile(eldest.getValue());
                    return true;
                }

                return false;
            }
        };
    }

    private void deleteFile(final CacheItem item)
    {
        // An item whose download never completed may have no file
        if (new File(item.filePath).exists())
        {
            new FileDeleter(new FileDeleter.DeleteCallback()
            {
                @Override
                public void onDeleteComplete(boolean success)
                {
                    // Read now: the service detaches its listener when it is destroyed
                    DeleteListener listener = deleteListener;

                    if (listener != null)
                    {
                        listener.onDeleted(item.key, item.filePath, success);
                    }
                }
            }).execute(item.filePath);
        }
    }

    /**
     * Copies the other map's items into this one; where both have a key, the other's item wins.
     */
    public void merge(AudioCacheMap other)
    {
        List<CacheItem> otherItems;

        // Copied under the other map's lock alone, so two maps merging each other cannot deadlock
        synchronized (other)
        {
            otherItems = new ArrayList<>();

            for (CacheItem item : other.items.values())
            {
                CacheItem copy = new CacheItem(item.key, item.filePath);
                copy.size = item.size;
                copy.state = item.state;
                copy.saved = item.saved;
                otherItems.add(copy);
            }
        }

        synchronized (this)
        {
            for (CacheItem item : otherItems)
            {
                items.put(item.key, item);
            }
        }
    }

    /**
     * Starts a new item for key at filePath, replacing any item the key had.
     */
    public synchronized void add(String key, String filePath)
    {
        items.put(key, new CacheItem(key, filePath));
    }

    /**
     * A new name on every call, so a new download never finds a file already there; the URL's
     * extension is kept for the players.
     */
    public String createFilePath(String key)
    {
        String name = UUID.randomUUID().toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);

        if (extension.length() > 0)
        {
            name += "." + extension;
        }

        return new File(getBaseDir(), name).getPath();
    }

    public String getBaseDir()
    {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), BASE_FOLDER).getPath();
    }

    public synchronized String getFilePath(String key)
    {
        return getItem(key).filePath;
    }

    /**
     * Where Downloader writes the file until it is complete.
     */
    public synchronized String getPartialPath(String key)
    {
        return getFilePath(key) + ".part";
    }

    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.State getState(String key)
    {
        return getItem(key).state;
    }

    public synchronized boolean isTracked(String key)
    {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key)
    {
        CacheItem item = items.get(key);
        return item != null && item.saved;
    }

    public synchronized void setState(String key, CacheItem.State newState)
    {
        CacheItem item = items.get(key);

        if (item != null)
        {
            item.state = newState;

            if (statusListener != null)
            {
                statusListener.onStatusChanged(key, newState);
            }
        }
    }

    public synchronized void setSize(String key, int newSize)
    {
        CacheItem item = items.get(key);

        if (item != null)
        {
            item.size = newSize;
        }
    }

    public synchronized void setSaved(String key, boolean newValue)
    {
        CacheItem item = items.get(key);

        if (item != null)
        {
            item.saved = newValue;
        }
    }

    public synchronized void setSizeAndState(String key, int newSize, CacheItem.State newState)
    {
        setSize(key, newSize);
        setState(key, newState);
    }

    /**
     * Writes the items as a JSON array, least recently used first, so that load keeps the order.
     */
    public synchronized void save(OutputStream out) throws IOException
    {
        JSONArray array = new JSONArray();

        try
        {
            for (CacheItem item : items.values())
            {
                JSONObject object = new JSONObject();
                object.put("key", item.key);
                object.put("filePath", item.filePath);
                object.put("size", item.size);
                object.put("state", item.state.name());
                object.put("saved", item.saved);
                array.put(object);
            }
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }

        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        writer.write(array.toString());
        writer.flush();
    }

    /**
     * Adds the items that save wrote. A malformed stream throws IOException.
     */
    public synchronized void load(InputStream in) throws IOException
    {
        StringBuilder text = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        char[] buffer = new char[4096];
        int count;

        while ((count = reader.read(buffer)) != -1)
        {
            text.append(buffer, 0, count);
        }

        try
        {
            JSONArray array = new JSONArray(text.toString());

            for (int i = 0; i < array.length(); i++)
            {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem(object.getString("key"), object.getString("filePath"));
                item.size = object.getInt("size");
                item.state = CacheItem.State.valueOf(object.getString("state"));
                item.saved = object.getBoolean("saved");
                items.put(item.key, item);
            }
        }
        catch (JSONException | IllegalArgumentException e)
        {
            throw new IOException(e);
        }
    }
}
