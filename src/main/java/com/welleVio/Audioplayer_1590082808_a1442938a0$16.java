package com.welleVio;

/**
 * Callback for resolving one item. When it resolves, playback of that item starts.
 */
final class Audioplayer_1590082808_a1442938a0$16 implements ItemResolver.ItemListener
{
    final Audioplayer_1590082808_a1442938a0 outer;
    final AudioItem item;

    Audioplayer_1590082808_a1442938a0$16(Audioplayer_1590082808_a1442938a0 audioplayer, AudioItem audioitem)
    {
        super();
        outer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onResolved(ResolvedItem ri)
    {
        outer.beginTrackPlayer(item, ri);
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
