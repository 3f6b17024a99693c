/*
 * Fills the activity's track fields from a track-info lookup, then opens dialog 2; a null lookup
 * result still opens the dialog, with blank artist, album and genre.
 */
package com.welleVio;

final class ShowTrackInfoListener implements TrackInfoListener
{

    final AudioPlayerActivity activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.removeInfoPopup();
        // Title and uri always come from the item, and comment is always cleared; only artist,
        // album and genre depend on the lookup.
        activity.title = item.title;
        if(trackinfo != null)
        {
            activity.artist = trackinfo.artist;
            activity.album = trackinfo.album;
            activity.genre = trackinfo.genre;
        } else
        {
            activity.artist = "";
            activity.album = "";
            activity.genre = "";
        }
        activity.comment = "";
        activity.uri = item.uri;
        activity.updateTrackInfo();
        activity.infoLoaded = true;
        activity.cancelLoading();
        activity.showDialog(2);
    }

    ShowTrackInfoListener(AudioPlayerActivity audioplayeractivity, AudioItem audioitem)
    {
        activity = audioplayeractivity;
        item = audioitem;
    }
}
