/*
 * Playlist state, load intents and expand intents all come from PlaylistManager's static members,
 * and TrackListActivity gets listeners and runnables built around this activity. A track click
 * goes through ItemResolver, and a resolved item is played. Track info is gathered into the info
 * fields, either from metadata or, for a stream, from the item alone. The fields are then passed
 * to setInfo, and showingItemInfo decides whether refreshDisplay titles the window with the track
 * or with the app name. Each nested class is static and reaches the activity only through the
 * reference it was built with.
 */
package com.welleVio;

import android.content.Intent;
import android.widget.Toast;

/**
 * The player screen of PlaylistManager's playlist; its listeners are the nested ResolveListener,
 * InfoListener, StreamInfoRunnable and InfoErrorRunnable.
 */
public class Audioplayer_1590082808_eb677fb0f1 extends TrackListActivity
{
    /** The message of the last item that could not be resolved. */
    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoLocation;
    boolean showingItemInfo;

    @Override
    String getActionPrefix()
    {
        return PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist()
    {
        return PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist)
    {
        PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createLoadIntent(String filename)
    {
        return PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Intent createExpandIntent(String filename)
    {
        // The expand request names the four string-array resources that describe the tracks. It
        // also asks PlaylistManager to save the expanded playlist under filename once expanding is
        // done.
        return new Intent(PlaylistManager.ACTION_EXPAND, null, this, PlaylistManager.class)
                .putExtra(PlaylistManager.EXTRA_PLAYLIST_FILES_RES_ID, R.array.track_files)
                .putExtra(PlaylistManager.EXTRA_PLAYLIST_TITLES_RES_ID, R.array.track_titles)
                .putExtra(PlaylistManager.EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
                .putExtra(PlaylistManager.EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, R.array.track_types)
                .putExtra(PlaylistManager.EXTRA_PLAYLIST_FILENAME, filename)
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    @Override
    void onTrackClick(AudioItem item)
    {
        // Resolution ends in either onResolved or onError. ResolveListener keeps the clicked item,
        // so the result is played for the track that was clicked, not whichever is current when it
        // arrives.
        ItemResolver.resolve(getCurrentPlaylist(), item, new ResolveListener(this, item));
    }

    @Override
    Runnable createStreamInfoRunnable(AudioItem item)
    {
        return new StreamInfoRunnable(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item)
    {
        return new InfoListener(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable()
    {
        return new InfoErrorRunnable(this);
    }

    void handleItemResult(AudioItem item, ResolvedItem resolvedItem)
    {
        play(item, resolvedItem);
    }

    void resetItemInfo()
    {
        // Every field is set to an empty string rather than null, and showingItemInfo is cleared,
        // so refreshDisplay falls back to the app name until info is set again.
        infoTitle = infoArtist = infoAlbum = infoGenre = infoComment = infoLocation = "";
        showingItemInfo = false;
    }

    void updateItemInfo()
    {
        setInfo(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLocation);
    }

    /**
     * The window's title names the item whose info shows.
     */
    void refreshDisplay()
    {
        // For example, after InfoListener runs for an item titled "Intro", the title becomes
        // "Intro"; after resetItemInfo it is the app_name string.
        setTitle(showingItemInfo ? infoTitle : getString(R.string.app_name));
    }

    /**
     * Passes item results for the captured item to the outer activity and records the message of
     * failing requests.
     */
    static final class ResolveListener implements ItemResolver.ItemListener
    {
        final Audioplayer_1590082808_eb677fb0f1 activity;
        final AudioItem item;

        ResolveListener(Audioplayer_1590082808_eb677fb0f1 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onResolved(ResolvedItem resolvedItem)
        {
            activity.handleItemResult(item, resolvedItem);
        }

        @Override
        public void onError(String message, int errorCode)
        {
            // Only error codes -3 and -1 store the message; any other code leaves errorMessage as
            // it was.
            if ((errorCode == -3) || (errorCode == -1))
            {
                activity.errorMessage = message;
            }
        }
    }

    static final class InfoListener implements TrackInfoListener
    {
        final Audioplayer_1590082808_eb677fb0f1 activity;
        final AudioItem item;

        InfoListener(Audioplayer_1590082808_eb677fb0f1 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo trackInfo)
        {
            activity.removeDialog(3);
            activity.resetItemInfo();
            activity.infoTitle = item.title;
            // A non-null trackInfo is copied field by field. Any one of its fields may still be
            // null, because TrackInfo.read keeps a track that names at least one of the three.
            if (trackInfo != null)
            {
                activity.infoArtist = trackInfo.artist;
                activity.infoAlbum = trackInfo.album;
                activity.infoGenre = trackInfo.genre;
            }
            else
            {
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoGenre = "";
            }
            activity.infoComment = "";
            activity.infoLocation = item.uri;
            activity.updateItemInfo();
            // The flag is set before refreshDisplay, so the window title already shows item.title
            // when the dialog appears.
            activity.showingItemInfo = true;
            activity.refreshDisplay();
            activity.showDialog(2);
        }
    }

    static final class StreamInfoRunnable implements Runnable
    {
        final Audioplayer_1590082808_eb677fb0f1 activity;
        final AudioItem item;

        StreamInfoRunnable(Audioplayer_1590082808_eb677fb0f1 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run()
        {
            activity.removeDialog(3);
            activity.resetItemInfo();
            // refreshDisplay runs here while showingItemInfo is still false, right after the
            // reset. So for a stream the window title becomes the app name, whereas InfoListener
            // titles it with the track.
            activity.refreshDisplay();
            // A stream has no metadata read, so only its title and uri fill the info; the other
            // fields stay empty.
            activity.infoTitle = item.title;
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
            activity.infoComment = "";
            activity.infoLocation = item.uri;
            activity.updateItemInfo();
            activity.showingItemInfo = true;
            activity.showDialog(2);
        }
    }

    static final class InfoErrorRunnable implements Runnable
    {
        final Audioplayer_1590082808_eb677fb0f1 activity;

        InfoErrorRunnable(Audioplayer_1590082808_eb677fb0f1 activity)
        {
            this.activity = activity;
        }

        @Override
        public void run()
        {
            activity.removeDialog(3);
            // Only the toast reports the failure. The info fields and the window title keep
            // whatever they held before.
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
