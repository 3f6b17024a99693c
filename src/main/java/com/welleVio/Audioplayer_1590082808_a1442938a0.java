/*
 * Fills in TrackListActivity's hooks from the static methods of
 * Audioplayer_1590082808_a1442938a0_PlaylistManager and builds the expand intent itself. Track
 * clicks go to ItemResolver with a ResolveListener that calls beginTrackPlayer, which plays the
 * item. For track info, InfoListener (when info arrives) and StreamInfoRunnable (with no lookup)
 * each remove dialog 3, reset the info fields and fill title and description. Each then pushes all
 * six fields to setInfo, loads the artwork with Glide and shows dialog 2; InfoErrorRunnable
 * removes dialog 3 and shows a toast instead. The nested classes are static and hold the activity
 * in a field.
 */
package com.welleVio;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

/**
 * The player screen of Audioplayer_1590082808_a1442938a0_PlaylistManager's playlist; its listeners
 * are the nested ResolveListener, InfoListener, StreamInfoRunnable and InfoErrorRunnable.
 */
public class Audioplayer_1590082808_a1442938a0 extends TrackListActivity
{
    /** The message of the last item that could not be resolved. */
    String errorMessage;
    /**
     * Six values handed to setInfo by updateTrackInfoDialog, in this order; initTrackInfoDialog
     * empties them all.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /**
     * False while the fields are reset and refilled, true once dialog 2 is about to show.
     */
    boolean showingTrackInfo;

    @Override
    String getActionPrefix()
    {
        return Audioplayer_1590082808_a1442938a0_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist()
    {
        return Audioplayer_1590082808_a1442938a0_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist)
    {
        Audioplayer_1590082808_a1442938a0_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createLoadIntent(String filename)
    {
        return Audioplayer_1590082808_a1442938a0_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Intent createExpandIntent(String filename)
    {
        // The four track arrays travel as resource ids along with filename.
        return new Intent(Audioplayer_1590082808_a1442938a0_PlaylistManager.ACTION_EXPAND, null, this, Audioplayer_1590082808_a1442938a0_PlaylistManager.class)
                .putExtra(Audioplayer_1590082808_a1442938a0_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files)
                .putExtra(Audioplayer_1590082808_a1442938a0_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
                .putExtra(Audioplayer_1590082808_a1442938a0_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
                .putExtra(Audioplayer_1590082808_a1442938a0_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
                .putExtra(Audioplayer_1590082808_a1442938a0_PlaylistManager.EXTRA_FILENAME, filename)
                .putExtra(Audioplayer_1590082808_a1442938a0_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    @Override
    void onTrackClick(AudioItem item)
    {
        // The playlist is read at click time and passed to the resolver with the clicked item.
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

    void beginTrackPlayer(AudioItem item, ResolvedItem resolvedItem)
    {
        play(item, resolvedItem);
    }

    void initTrackInfoDialog()
    {
        // Every field gets the empty string, so setInfo gets no leftover values from an earlier
        // item.
        infoTitle = infoArtist = infoAlbum = infoGenre = infoComment = infoDescription = "";
        showingTrackInfo = false;
    }

    void updateTrackInfoDialog()
    {
        setInfo(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
    }

    /**
     * Shows the playlist's artwork.
     */
    void getPlaylistImages()
    {
        // Glide.with(this) ties the load to this activity's lifecycle; the view found as
        // R.id.artwork must be an ImageView for the cast to hold.
        Glide.with(this).load(getCurrentPlaylist().artwork).into((ImageView) findViewById(R.id.artwork));
    }

    /**
     * Callback for resolving one item. When it resolves, playback of that item starts.
     */
    static final class ResolveListener implements ItemResolver.ItemListener
    {
        final Audioplayer_1590082808_a1442938a0 outer;
        final AudioItem item;

        /**
         * A static nested class, so the activity is reached only through this explicit field.
         */
        ResolveListener(Audioplayer_1590082808_a1442938a0 audioplayer, AudioItem audioitem)
        {
            outer = audioplayer;
            item = audioitem;
        }

        @Override
        public final void onResolved(ResolvedItem resolvedItem)
        {
            // beginTrackPlayer only calls the inherited play, so the resolved item starts at once.
            outer.beginTrackPlayer(item, resolvedItem);
        }

        @Override
        public final void onError(String message, int errorCode)
        {
            // Only error codes -3 and -1 store the message. Any other code leaves the earlier
            // errorMessage unchanged.
            if (errorCode == -3 || errorCode == -1)
            {
                outer.errorMessage = message;
            }
        }
    }

    /**
     * Fills the track-info dialog for one item once its track info arrives.
     */
    static final class InfoListener implements TrackInfoListener
    {
        final Audioplayer_1590082808_a1442938a0 outer;
        final AudioItem item;

        InfoListener(Audioplayer_1590082808_a1442938a0 audioplayer, AudioItem audioitem)
        {
            outer = audioplayer;
            item = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            // Dialog 3 is removed before dialog 2 is shown.
            outer.removeDialog(3);
            // Resetting also sets showingTrackInfo to false until it is set true below.
            outer.initTrackInfoDialog();

            outer.infoTitle = item.title;

            if (trackinfo != null)
            {
                outer.infoArtist = trackinfo.artist;
                outer.infoAlbum = trackinfo.album;
                outer.infoGenre = trackinfo.genre;
            }
            else
            {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoGenre = "";
            }

            // The comment is cleared every time, since it is never filled from TrackInfo.
            outer.infoComment = "";
            // The description, not the uri, fills the sixth setInfo slot.
            outer.infoDescription = item.description;
            outer.updateTrackInfoDialog();
            outer.showingTrackInfo = true;
            // The artwork load starts after the fields are pushed and before dialog 2 is shown.
            outer.getPlaylistImages();
            outer.showDialog(2);
        }
    }

    /**
     * Shows the track-info dialog with only the item's title and description. The other fields are
     * cleared so no earlier values remain.
     */
    static final class StreamInfoRunnable implements Runnable
    {
        @Override
        public final void run()
        {
            outer.removeDialog(3);
            outer.initTrackInfoDialog();
            // Here the artwork loads before the fields are set, whereas InfoListener loads it
            // after updateTrackInfoDialog.
            outer.getPlaylistImages();

            outer.infoTitle = item.title;
            // These four are already empty after initTrackInfoDialog; setting them again changes
            // nothing.
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
            outer.infoComment = "";
            outer.infoDescription = item.description;
            outer.updateTrackInfoDialog();
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }

        final Audioplayer_1590082808_a1442938a0 outer;
        final AudioItem item;

        StreamInfoRunnable(Audioplayer_1590082808_a1442938a0 audioplayer, AudioItem audioitem)
        {
            outer = audioplayer;
            item = audioitem;
        }
    }

    /**
     * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
     */
    static final class InfoErrorRunnable implements Runnable
    {
        @Override
        public final void run()
        {
            outer.removeDialog(3);
            // The activity serves as the Context; the text comes from a string resource.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audioplayer_1590082808_a1442938a0 outer;

        InfoErrorRunnable(Audioplayer_1590082808_a1442938a0 audioplayer)
        {
            // Only the activity is kept, since the error path shows no item data.
            outer = audioplayer;
        }
    }
}
