package com.welleVio;

import android.app.Notification;
import android.app.Service;
import android.support.v4.app.NotificationCompat;

/**
 * The notification of the cache services started with startForegroundService, which must call
 * startForeground soon after.
 */
final class CacheNotification
{
    static void startForeground(Service service, int id)
    {
        // "audio_cache" is the channel AudioCacheService creates
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
        service.startForeground(id, notification);
    }
}
