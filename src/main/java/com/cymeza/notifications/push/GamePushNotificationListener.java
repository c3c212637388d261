/*
 * Handles ordered push broadcasts carrying "sound", "t", "message" and "d" strings. The extras
 * first go to the rich-notification parser. If it yields nothing, the push is logged for tracking
 * and shown as a plain notification. Otherwise the parsed data is filled with the message, sound
 * flag, raw extras and server id, then sent as a rich notification. Only a pass without exceptions
 * aborts the broadcast; any exception is logged and the push stays available to later receivers.
 */
package com.cymeza.notifications.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.cymeza.LaunchData;
import com.cymeza.notifications.NotificationSender;
import com.cymeza.pushnotifications.GcmNotificationHelper;
import com.cymeza.notifications.logs.NotificationTrackingHelper;
import com.cymeza.richNotifications.RichNotificationData;
import com.cymeza.richNotifications.RichNotificationHelper;
import com.cymeza.richNotifications.RichNotificationSender;

public class GamePushNotificationListener extends BroadcastReceiver
{
    private static final String TAG = GamePushNotificationListener.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Bundle extras = intent.getExtras();
        if(extras != null && GcmNotificationHelper.ContainsStringKey(extras, "sound")
                && GcmNotificationHelper.ContainsStringKey(extras, "t")
                && GcmNotificationHelper.ContainsStringKey(extras, "message")
                && GcmNotificationHelper.ContainsStringKey(extras, "d"))
        {
            try
            {
                boolean enableSound = !extras.getString("sound", "1").equals("0");
                String message = extras.getString("message");
                // Integer.parseInt throws on a non-numeric "cli" such as "abc". The catch below
                // then returns, so this listener leaves the push unhandled.
                int serverId = Integer.parseInt(extras.getString("cli", LaunchData.ServerNoneStr));

                RichNotificationData richNotificationData = RichNotificationHelper.TryParse(extras);
                // A null result means the extras don't describe a rich notification.
                if(richNotificationData == null)
                {
                    // Tracking is logged in this method only on the plain path.
                    NotificationTrackingHelper.LogPushNotification(context, extras);
                    NotificationSender.SendNotification(context, message, enableSound, serverId);
                }
                else
                {
                    richNotificationData.Message = message;
                    richNotificationData.EnableSound = enableSound;
                    // The whole bundle is kept so the rich sender can read any extra key.
                    richNotificationData.RawData = extras;
                    richNotificationData.ServerId = serverId;
                    RichNotificationSender.Send(context, richNotificationData);
                }
            } catch(Exception ex)
            {
                Log.e(TAG, "Game push not processed", ex);
                // Returning here skips abortBroadcast, so a receiver later in the order can still
                // handle this push.
                return;
            }

            Log.i(TAG, "Push processed as 'Game push'");
            this.abortBroadcast();
        }
    }
}
