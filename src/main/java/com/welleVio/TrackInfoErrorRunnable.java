/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.welleVio;

import android.widget.Toast;

final class TrackInfoErrorRunnable
    implements Runnable
{

    final AudioPlayerActivity activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    TrackInfoErrorRunnable(AudioPlayerActivity audioplayeractivity)
    {
        activity = audioplayeractivity;
    }
}
