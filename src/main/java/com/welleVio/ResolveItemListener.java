package com.welleVio;

/**
 * Passes a resolved item back to the activity together with the item it was requested for.
 */
final class ResolveItemListener implements ItemResolver.ItemListener
{

    final AudioPlayerActivity activity;
    final AudioItem item;

    @Override
    public final void onResolved(ResolvedItem resolveditem)
    {
        activity.resolveCompleteCallback(item, resolveditem);
    }

    @Override
    public final void onError(String errorMessage, int mode)
    {
        // Only modes -3 and -1 store the message. Every other mode is ignored.
        switch(mode)
        {
        case -3:
            activity.errorMessage = errorMessage;
            break;
        case -1:
            activity.errorMessage = errorMessage;
            break;
        }
    }

    ResolveItemListener(AudioPlayerActivity audioplayeractivity, AudioItem audioitem)
    {
        activity = audioplayeractivity;
        item = audioitem;
    }
}
