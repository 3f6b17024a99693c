package com.welleVio;

import android.content.Intent;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * The player screen of Audioplayer_1590082808_a1442938a0_PlaylistManager's playlist; its listeners
 * are Audioplayer_1590082808_a1442938a0$16 to $19.
 */
public class Audioplayer_1590082808_a1442938a0 extends TrackListActivity
{
    /** The message of the last item that could not be resolved. */
    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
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
        ItemResolver.resolve(getCurrentPlaylist(), item, new Audioplayer_1590082808_a1442938a0$16(this, item));
    }

    @Override
    Runnable createStreamInfoRunnable(AudioItem item)
    {
        return new Audioplayer_1590082808_a1442938a0$18(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item)
    {
        return new Audioplayer_1590082808_a1442938a0$17(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable()
    {
        return new Audioplayer_1590082808_a1442938a0$19(this);
    }

    void beginTrackPlayer(AudioItem item, ResolvedItem resolvedItem)
    {
        play(item, resolvedItem);
    }

    void initTrackInfoDialog()
    {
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
        Glide.with(this).load(getCurrentPlaylist().artwork).into((ImageView) findViewById(R.id.artwork));
    }
}
