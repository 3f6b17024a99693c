package com.welleVio;

import android.content.Intent;

/**
 * The player screen of PlaylistManager's playlist; its listeners are
 * Audioplayer_1590082808_eb677fb0f1$16 to $19.
 */
public class Audioplayer_1590082808_eb677fb0f1 extends TrackListActivity
{
    /** The key of the last item that could not be resolved. */
    String errorKey;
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
        ItemResolver.resolve(getCurrentPlaylist(), item, new Audioplayer_1590082808_eb677fb0f1$16(this, item));
    }

    @Override
    Runnable createStreamInfoRunnable(AudioItem item)
    {
        return new Audioplayer_1590082808_eb677fb0f1$18(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item)
    {
        return new Audioplayer_1590082808_eb677fb0f1$17(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable()
    {
        return new Audioplayer_1590082808_eb677fb0f1$19(this);
    }

    void handleItemResult(AudioItem item, ResolvedItem resolvedItem)
    {
        play(item, resolvedItem);
    }

    void resetItemInfo()
    {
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
        setTitle(showingItemInfo ? infoTitle : getString(R.string.app_name));
    }
}
