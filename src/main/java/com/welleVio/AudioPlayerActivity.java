/*
 * Fills in TrackListActivity's hooks: the action prefix, current playlist and load intent all come
 * from the static methods of Audioplayer_1590082808_3a9f3e91c3_PlaylistManager, while the expand
 * intent is built here. A track click hands the item to ItemResolver with a ResolveItemListener,
 * and resolveCompleteCallback passes the result on to play. The info fields are held here and
 * handed to setInfo by updateTrackInfo. removeInfoPopup drops the shown dialog, and cancelLoading
 * stops the running info worker.
 */
package com.welleVio;

import android.content.Intent;

/**
 * The player screen of Audioplayer_1590082808_3a9f3e91c3_PlaylistManager's playlist; its
 * listeners are ResolveItemListener, ShowTrackInfoListener, ShowTrackInfoRunnable and
 * TrackInfoErrorRunnable.
 */
public class AudioPlayerActivity extends TrackListActivity
{
    /** The message of the last item that could not be resolved. */
    String errorMessage;
    /**
     * Passed to setInfo in this order by updateTrackInfo.
     */
    String title;
    String artist;
    String album;
    String genre;
    String comment;
    String uri;
    boolean infoLoaded;

    @Override
    String getActionPrefix()
    {
        return Audioplayer_1590082808_3a9f3e91c3_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist()
    {
        return Audioplayer_1590082808_3a9f3e91c3_PlaylistManager.getPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist)
    {
        Audioplayer_1590082808_3a9f3e91c3_PlaylistManager.setPlaylist(playlist);
    }

    @Override
    Intent createLoadIntent(String filename)
    {
        return Audioplayer_1590082808_3a9f3e91c3_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Intent createExpandIntent(String filename)
    {
        // The four track arrays go out as resource ids, and SAVE_AFTER_EXPANDING is always true
        // here.
        return new Intent(Audioplayer_1590082808_3a9f3e91c3_PlaylistManager.ACTION_EXPAND, null, this, Audioplayer_1590082808_3a9f3e91c3_PlaylistManager.class)
                .putExtra(Audioplayer_1590082808_3a9f3e91c3_PlaylistManager.EXTRA_FILES_RESID, R.array.track_files)
                .putExtra(Audioplayer_1590082808_3a9f3e91c3_PlaylistManager.EXTRA_TITLES_RESID, R.array.track_titles)
                .putExtra(Audioplayer_1590082808_3a9f3e91c3_PlaylistManager.EXTRA_DESCRIPTIONS_RESID, R.array.track_descriptions)
                .putExtra(Audioplayer_1590082808_3a9f3e91c3_PlaylistManager.EXTRA_TRACK_TYPES_RESID, R.array.track_types)
                .putExtra(Audioplayer_1590082808_3a9f3e91c3_PlaylistManager.EXTRA_FILENAME, filename)
                .putExtra(Audioplayer_1590082808_3a9f3e91c3_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    @Override
    void onTrackClick(AudioItem item)
    {
        // The playlist is read at click time, so the item resolves against whichever playlist is
        // current then.
        ItemResolver.resolve(getCurrentPlaylist(), item, new ResolveItemListener(this, item));
    }

    @Override
    Runnable createStreamInfoRunnable(AudioItem item)
    {
        return new ShowTrackInfoRunnable(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item)
    {
        return new ShowTrackInfoListener(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable()
    {
        return new TrackInfoErrorRunnable(this);
    }

    void resolveCompleteCallback(AudioItem item, ResolvedItem resolvedItem)
    {
        play(item, resolvedItem);
    }

    /**
     * Drops the info dialog of an earlier track, so that dialog 2 is made anew.
     */
    void removeInfoPopup()
    {
        removeDialog(2);
        // Cleared together with the dialog.
        infoLoaded = false;
    }

    void updateTrackInfo()
    {
        setInfo(title, artist, album, genre, comment, uri);
    }

    /**
     * Stops the info worker, if it still runs.
     */
    void cancelLoading()
    {
        if (infoLoader != null)
        {
            // interrupt only asks the worker to stop; clearing the field makes a second call do
            // nothing.
            infoLoader.interrupt();
            infoLoader = null;
        }
    }
}
