/*
 * Builds and posts a text notification from resources looked up by name at run time. A counter in
 * preferences gives each notification its own id. The tap intent names the game activity and
 * carries the open reason and server id. ClearMessages empties the app's tray and resets the
 * counter. The same preferences file also holds the show flag.
 */
package com.cymeza.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;

import com.cymeza.CustomCymezaActivity;
import com.cymeza.notifications.logs.NotificationTrackingHelper;
import com.cymeza.richNotifications.RichNotificationHelper;

/**
 * Posts plain text notifications. A tap opens the game activity with the open reason and server
 * id; dismissing sends LocalNotifier the clear type.
 */
public final class NotificationSender {
    private static final String NOTIFICATION_ID_KEY = "notification_id";
    private static final String SHOW_NOTIFICATION_KEY = "show_notification_tag";

    /**
     * Short form for game notifications, with the open reason fixed to OPENED_FROM_NOTIFICATION.
     */
    public static void SendNotification(Context context, String message, boolean enableSound, int serverId) {
        SendNotification(context, message, enableSound, NotificationTrackingHelper.OPENED_FROM_NOTIFICATION, serverId);
    }

    public static void SendNotification(Context context, String message, boolean enableSound, int openFrom, int serverId) {
        // Same rule as RichNotificationSender.Send: nothing is posted while the game is in front.
        if (!RichNotificationHelper.IsNotificationEnabled(context)) {
            return;
        }

        Resources resources = context.getResources();
        // getIdentifier yields 0 for a name the package lacks, and getString(0) then throws. These
        // drawables and the title string must therefore ship with the game.
        int smallIconId = resources.getIdentifier("ic_notifications_small", "drawable", context.getPackageName());
        int iconId = resources.getIdentifier("ic_notifications", "drawable", context.getPackageName());
        int notificationTitleId = resources.getIdentifier("notification_title", "string", context.getPackageName());
        int notificationId = GetNotificationId(context);

        Intent openIntent = new Intent(context, CustomCymezaActivity.class);
        openIntent.putExtra(NotificationTrackingHelper.OPEN_FROM_KEY, openFrom);
        openIntent.putExtra(NotificationKeys.C_SERVER_ID, serverId);
        // The negated notification id as request code keeps each notification's extras apart, and
        // apart from RichNotificationSender's positive codes.
        PendingIntent pOpenIntent = PendingIntent.getActivity(context, -notificationId, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent deleteIntent = new Intent(context, LocalNotifier.class);
        deleteIntent.putExtra(NotificationKeys.L_TYPE_KEY, LocalNotifier.ClearMessagesType);
        // Every dismissal uses the same request code and the same extras, so FLAG_UPDATE_CURRENT
        // keeps a single broadcast shared by all notifications.
        PendingIntent pDeleteIntent = PendingIntent.getBroadcast(context, LocalNotifier.ClearMessagesType, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(context)
                .setLargeIcon(BitmapFactory.decodeResource(resources, iconId))
                .setSmallIcon(smallIconId)
                .setContentTitle(context.getString(notificationTitleId))
                .setTicker(message)
                .setContentText(message)
                .setContentIntent(pOpenIntent)
                .setDeleteIntent(pDeleteIntent)
                .setAutoCancel(true);
        // With enableSound false no sound is set, and the posted notification's sound field stays
        // null.
        if (enableSound) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A fresh id on each post keeps earlier notifications in the tray instead of replacing
        // them.
        manager.notify(notificationId, builder.build());
    }

    /**
     * A new id for each notification, counted in preferences until ClearMessages.
     */
    public static synchronized int GetNotificationId(Context context) {
        // Read, increment and write run under the class lock, so two callers never get the same
        // id. apply updates the in-memory preferences at once, even though the disk write happens
        // later. A fresh or cleared store gives 0 + 1 = 1, and the next call gives 2.
        SharedPreferences prefs = getPreferences(context);
        int id = prefs.getInt(NOTIFICATION_ID_KEY, 0) + 1;
        prefs.edit().putInt(NOTIFICATION_ID_KEY, id).apply();
        return id;
    }

    public static synchronized void ClearMessages(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Ids restart at 1 only after cancelAll has removed every notification they could collide
        // with.
        manager.cancelAll();
        getPreferences(context).edit().remove(NOTIFICATION_ID_KEY).apply();
    }

    /**
     * Read back by RichNotificationHelper.IsNotificationEnabled.
     */
    public static void WriteNotificationPreferences(Context context, boolean show) {
        // Kept in the same file as the counter; ClearMessages removes only the counter key, so
        // this flag survives it.
        getPreferences(context).edit().putBoolean(SHOW_NOTIFICATION_KEY, show).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        // The file is named after the activity class, so renaming CustomCymezaActivity would point
        // the counter and the show flag at a new, empty file.
        return context.getSharedPreferences(CustomCymezaActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }
}
