/*
 * Opens dialog 2 for an item without any lookup result: title and uri come from the item, and the
 * other text fields are cleared.
 */
package com.welleVio;

final class ShowTrackInfoRunnable implements Runnable
{

    final AudioPlayerActivity activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.removeInfoPopup();
        // Unlike the listener, this cancels loading before the fields are set rather than after.
        activity.cancelLoading();
        activity.title = item.title;
        activity.artist = "";
        activity.album = "";
        activity.genre = "";
        activity.comment = "";
        activity.uri = item.uri;
        activity.updateTrackInfo();
        activity.infoLoaded = true;
        activity.showDialog(2);
    }

    ShowTrackInfoRunnable(AudioPlayerActivity audioplayeractivity, AudioItem audioitem)
    {
        activity = audioplayeractivity;
        item = audioitem;
    }
}
