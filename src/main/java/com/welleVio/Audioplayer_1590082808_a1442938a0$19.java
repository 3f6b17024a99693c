package com.welleVio;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audioplayer_1590082808_a1442938a0$19
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1590082808_a1442938a0 outer;

    Audioplayer_1590082808_a1442938a0$19(Audioplayer_1590082808_a1442938a0 audioplayer)
    {
        super();
        outer = audioplayer;
    }
}
