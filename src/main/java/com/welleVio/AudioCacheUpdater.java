package com.welleVio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file other than the service's current one.
 */
public class AudioCacheUpdater extends IntentService
{
    // Apart from R.id.audio_download_notification and AudioCacheSaver's
    private static final int NOTIFICATION_ID = 2;

    // Set when the service is destroyed before its work is done
    private volatile boolean cancelled;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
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
        if ("com.welleVio.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
        {
            setDownloaded(intent);
        }
    }

    private void setDownloaded(Intent intent)
    {
        String filename = intent.getStringExtra("com.welleVio.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.welleVio.extra.KEY");
        String path = intent.getStringExtra("com.welleVio.extra.PATH");

        try
        {
            // A map still in memory may hold changes its file does not have yet
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);

            if (map == null)
            {
                map = new AudioCacheMap(AudioCacheService.getDefaultMaxSize(), null);

                try (InputStream in = openFileInput(filename))
                {
                    map.load(in);
                }
                catch (FileNotFoundException e)
                {
                    // No file yet, so the new map starts it
                }
            }

            if (cancelled)
            {
                broadcast("com.welleVio.AudioCacheUpdater.broadcast.CANCELLED", intent);
                return;
            }

            map.add(key, path);
            map.setSaved(key, true);
            map.setState(key, CacheItem.State.DOWNLOADED);

            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE))
            {
                map.save(out);
            }
        }
        catch (IOException e)
        {
            broadcast("com.welleVio.AudioCacheUpdater.broadcast.ERROR", intent);
            return;
        }

        broadcast("com.welleVio.AudioCacheUpdater.broadcast.SAVED", intent);
    }

    /**
     * Answers with the extras it was given, so the service gets back KEY, PATH and the autoplay
     * ones.
     */
    private void broadcast(String action, Intent sourceIntent)
    {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(sourceIntent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
