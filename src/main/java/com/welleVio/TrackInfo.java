package com.welleVio;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;

/**
 * The artist, album and genre a track's metadata names.
 */
final class TrackInfo
{
    final String artist;
    final String album;
    final String genre;

    private TrackInfo(String artist, String album, String genre)
    {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }

    /**
     * Returns null when the track names none of the three; throws when it cannot be read.
     */
    static TrackInfo read(Context context, String uri) throws IOException
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(context, Uri.parse(uri));
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            if (artist == null && album == null && genre == null)
            {
                return null;
            }
            return new TrackInfo(artist, album, genre);
        }
        finally
        {
            retriever.release();
        }
    }
}
