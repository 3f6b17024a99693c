/*
 * A started, unbound service holding one MediaPlayer: each start that carries a data URI resets or
 * creates the player, prepares it asynchronously and starts it in onPrepared. The volatile static
 * playlist is shared by every thread. onPlaylistLoaded sets it, onPlaylistExpanded clears it only
 * when it is the same instance, and each play request moves its currentIndex.
 */
package com.welleVio;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the track a player hands it, and keeps the playlist it plays from: the one last loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener
{
    static final String EXTRA_INDEX = "com.welleVio.extra.INDEX";

    private static volatile Playlist playlist;

    MediaPlayer player;

    static void onPlaylistLoaded(Playlist p)
    {
        playlist = p;
    }

    /**
     * p has been replaced by its expansion, so it is no longer played from.
     */
    static void onPlaylistExpanded(Playlist p)
    {
        if (playlist == p)
        {
            playlist = null;
        }
    }

    /**
     * Plays uri, the track at index in the playlist.
     */
    static void play(Context context, String uri, int index)
    {
        context.startService(new Intent(context, AudioService.class).setData(Uri.parse(uri)).putExtra(EXTRA_INDEX, index));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && intent.getData() != null)
        {
            if (player == null)
            {
                player = new MediaPlayer();
                player.setOnPreparedListener(this);
            }
            else
            {
                // reset returns the player to its idle state, which setDataSource requires.
                player.reset();
            }
            try
            {
                player.setDataSource(this, intent.getData());
                player.prepareAsync();
                // Read once into a local, so a concurrent onPlaylistExpanded cannot null it
                // between the check and the write.
                Playlist current = playlist;
                if (current != null)
                {
                    // A missing INDEX extra keeps the old index; play(context, uri, 3) sets it to
                    // 3.
                    current.currentIndex = intent.getIntExtra(EXTRA_INDEX, current.currentIndex);
                }
            }
            catch (IOException e)
            {
                // If setDataSource throws, the index is left unchanged.
                e.printStackTrace();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        mp.start();
    }

    @Override
    public void onDestroy()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
