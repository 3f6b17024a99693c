/*
 * Runs on the IntentService worker thread, one request at a time: it reads the private file into a
 * fresh map, registers the map, and answers with a local broadcast (FILE_NOT_FOUND, ERROR,
 * CANCELLED or LOADED). Each broadcast echoes FILENAME and MERGE_AND_DELETE, so the receiver can
 * tell which request it answers. The cancelled flag set in onDestroy is read only once the file
 * has been read.
 */
package com.welleVio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME of the app's files into a new map and registers it with
 * AudioCacheService under that name, where the service picks it up on LOADED.
 */
public class AudioCacheLoader extends IntentService
{
    // Set when the service is destroyed before its work is done
    private volatile boolean cancelled;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.welleVio.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.welleVio.extra.MERGE_AND_DELETE", false);
        // The map gets no DeleteListener, so any eviction during load reports to no one.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultMaxSize(), null);

        try (InputStream in = openFileInput(filename))
        {
            map.load(in);
        }
        catch (FileNotFoundException e)
        {
            // Caught ahead of IOException, its superclass, so a missing file is told apart from a
            // read or JSON failure.
            broadcast("com.welleVio.AudioCacheLoader.broadcast.FILE_NOT_FOUND", filename, mergeAndDelete);
            return;
        }
        catch (IOException e)
        {
            broadcast("com.welleVio.AudioCacheLoader.broadcast.ERROR", filename, mergeAndDelete);
            return;
        }

        if (cancelled)
        {
            broadcast("com.welleVio.AudioCacheLoader.broadcast.CANCELLED", filename, mergeAndDelete);
            return;
        }

        // Registered before LOADED is sent, so a receiver of LOADED finds the map.
        AudioCacheService.putCacheMap(filename, map);
        broadcast("com.welleVio.AudioCacheLoader.broadcast.LOADED", filename, mergeAndDelete);
    }

    private void broadcast(String action, String filename, boolean mergeAndDelete)
    {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welleVio.extra.FILENAME", filename);
        intent.putExtra("com.welleVio.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
