package com.welleVio;

/**
 * Fills the track-info dialog for one item once its track info arrives.
 */
final class Audioplayer_1590082808_a1442938a0$17 implements TrackInfoListener
{
    final Audioplayer_1590082808_a1442938a0 outer;
    final AudioItem item;

    Audioplayer_1590082808_a1442938a0$17(Audioplayer_1590082808_a1442938a0 audioplayer, AudioItem audioitem)
    {
        super();
        outer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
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
        outer.infoDescription = item.description;
        outer.updateTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.getPlaylistImages();
        outer.showDialog(2);
    }
}
