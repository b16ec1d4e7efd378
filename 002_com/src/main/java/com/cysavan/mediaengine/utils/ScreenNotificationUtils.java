/*
 * Builds an ongoing notification. On Android O and later it first registers the notification
 * channel. It then wraps the caller's broadcast intent in a PendingIntent, so a tap on the
 * notification fires that broadcast.
 */
package com.cysavan.mediaengine.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * The ongoing notification of a foreground service; a tap on it sends the given broadcast.
 */
public class ScreenNotificationUtils {
    private static final String CHANNEL_ID = "screen_capture";

    public static Notification createNotification(Context context, String title, String text, int iconRes,
                                                  Intent broadcastIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The title also serves as the channel's name that users see. Creating an existing
            // channel again does no harm.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_LOW));
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes calls with a matching intent reuse one
        // PendingIntent and replace its extras.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The immutable flag exists from M on and keeps the wrapped intent from being altered
            // by whoever sends it.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, broadcastIntent, flags);
        // Because the notification is ongoing, the user cannot swipe it away.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(iconRes)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .build();
    }
}
