/*
 * Puts a worker service into the foreground with a low-importance notification on the
 * "audio_cache" channel. Below O it does nothing, because services there are not started with
 * startForegroundService. Each service passes itself once it has started.
 */
package com.bravenix.pop.rezare;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * The notification of the cache's worker services, which are started with
 * startForegroundService on O and later and so must call startForeground.
 */
final class CacheNotification {

    private CacheNotification() {
    }

    static void startForeground(Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(Service.NOTIFICATION_SERVICE);
            // Creating a channel that already exists does not add a second one, so running this on
            // every service start keeps one channel.
            manager.createNotificationChannel(new NotificationChannel("audio_cache",
                    service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
            // The channel id must match the one created above, or the notification has no channel
            // to post on from O onward.
            service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                    .build());
        }
    }
}
