/*
 * Handles alarm broadcasts made by NotificationsHelper and, using the int under "type_key", either
 * posts a notification or clears messages. A show request is first logged for tracking and then
 * posted by NotificationSender, with the sound flag and server id taken from the extras.
 */
package com.cymeza.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.cymeza.LaunchData;
import com.cymeza.notifications.logs.NotificationTrackingHelper;

/**
 * Receives scheduled local notification intents.
 */
public class LocalNotifier extends BroadcastReceiver {
    private static final String TAG = "Notification";
    public static final int NotificationShowType = 1;
    public static final int ClearMessagesType = 2;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Raceived intent. Start process ...");
        Bundle bundle = intent.getExtras();
        // Without "type_key" the show and clear branches cannot be told apart, so the broadcast is
        // dropped.
        if (!bundle.containsKey("type_key"))
        {
            Log.d(TAG, "Type not found. Stop process.");
            return;
        }

        int type = bundle.getInt("type_key");
        // Type values other than 1 and 2 do nothing.
        switch (type)
        {
            case NotificationShowType:
                final String message = bundle.getString("message_key");
                // A show request without "message_key" is neither logged nor posted.
                if (message != null) {
                    // Sound defaults to on and the server id to LaunchData.ServerNone when the
                    // sender left them out.
                    boolean enableSound = bundle.getBoolean("sound_key", true);
                    int serverId = bundle.getInt("cli", LaunchData.ServerNone);
                    NotificationTrackingHelper.LogLocalNotification(context, bundle);
                    NotificationSender.SendNotification(context, message, enableSound, serverId);
                }
                break;
            case ClearMessagesType:
                NotificationSender.ClearMessages(context);
                break;
        }
    }
}
