package com.welleVio;

/**
 * Shows the track-info dialog with only the item's title and description. The other fields are
 * cleared so no earlier values remain.
 */
final class Audioplayer_1590082808_a1442938a0$18
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.initTrackInfoDialog();
        outer.getPlaylistImages();

        outer.infoTitle = item.title;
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

    Audioplayer_1590082808_a1442938a0$18(Audioplayer_1590082808_a1442938a0 audioplayer, AudioItem audioitem)
    {
        super();
        outer = audioplayer;
        item = audioitem;
    }
}
