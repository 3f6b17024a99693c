/*
 * Forwards resolver callbacks to the activity and ties each result to the item given at
 * construction; errors trigger no callback and at most set the activity's message field.
 */
package com.welleVio;

final class ResolveItemListener implements ItemResolver.ItemListener
{

    final AudioPlayerActivity activity;
    final AudioItem item;

    @Override
    public final void onResolved(ResolvedItem resolveditem)
    {
        // The stored item goes along so the activity can match this result to the request that
        // produced it.
        activity.resolveCompleteCallback(item, resolveditem);
    }

    @Override
    public final void onError(String errorMessage, int errorCode)
    {
        // Only error codes -3 and -1 store the message. Every other code is ignored.
        switch(errorCode)
        {
        case -3:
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
