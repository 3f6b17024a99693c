/*
 * Each start runs the service in the foreground under its own notification id. The worker thread
 * then looks up the registered map, checks cancellation and writes the map, ending with a local
 * broadcast of SAVED, ERROR or CANCELLED that carries FILENAME. A filename with no registered map
 * ends in ERROR without touching the file.
 */
package com.welleVio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to that file of the app's files.
 */
public class AudioCacheSaver extends IntentService
{
    // Apart from R.id.audio_download_notification, which the downloads use
    private static final int NOTIFICATION_ID = 1;

    // Set when the service is destroyed before its work is done
    private volatile boolean cancelled;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Called on the main thread for every start, before the intent is queued for the worker.
        CacheNotification.startForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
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
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);

        if (map == null)
        {
            broadcast("com.welleVio.AudioCacheSaver.broadcast.ERROR", filename);
            return;
        }

        // Checked before the file is opened, so a cancelled save leaves the old file as it was.
        if (cancelled)
        {
            broadcast("com.welleVio.AudioCacheSaver.broadcast.CANCELLED", filename);
            return;
        }

        try (OutputStream out = openFileOutput(filename, MODE_PRIVATE))
        {
            // save holds the map's lock while it writes, so changes from other threads wait until
            // it is done.
            map.save(out);
        }
        catch (IOException e)
        {
            broadcast("com.welleVio.AudioCacheSaver.broadcast.ERROR", filename);
            return;
        }

        broadcast("com.welleVio.AudioCacheSaver.broadcast.SAVED", filename);
    }

    private void broadcast(String action, String filename)
    {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welleVio.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
