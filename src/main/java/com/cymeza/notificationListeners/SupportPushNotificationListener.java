/*
 * Handles ordered push broadcasts whose extras carry "ti", "message", "sound" and "t" strings. It
 * passes the "ti" and "t" values to the helper, then shows a system notification only when the
 * app's activity is not visible. Finally it aborts the broadcast so receivers later in the order
 * skip the same push. Pushes lacking any of those keys pass through untouched.
 */
package com.cymeza.notificationListeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.cymeza.CustomApplication;
import com.cymeza.KayakoHelper;
import com.cymeza.LaunchData;
import com.cymeza.notifications.NotificationSender;
import com.cymeza.notifications.logs.NotificationTrackingHelper;
import com.cymeza.pushnotifications.GcmNotificationHelper;

public class SupportPushNotificationListener extends BroadcastReceiver
{
    private static final String TAG = SupportPushNotificationListener.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Bundle extras = intent.getExtras();
        if(extras != null && GcmNotificationHelper.ContainsStringKey(extras, "ti")
                && GcmNotificationHelper.ContainsStringKey(extras, "message")
                && GcmNotificationHelper.ContainsStringKey(extras, "sound")
                && GcmNotificationHelper.ContainsStringKey(extras, "t"))
        {
            String ticket = extras.getString("ti");
            String typeId = extras.getString("t");

            // This runs even when the activity is visible, so the answer is reported whether or
            // not a notification is shown.
            KayakoHelper.onKayakoAnswerReceived(ticket, typeId);
            if(!CustomApplication.isActivityVisible())
            {
                // Only the exact string "0" mutes; values such as "", "false" or "1" keep sound
                // on.
                boolean enableSound = !extras.getString("sound", "1").equals("0");
                String message = extras.getString("message");
                // "cli" is optional here; when it is absent the server id falls back to
                // LaunchData.ServerNone.
                int serverId = GcmNotificationHelper.GetStringKeyAsInt(extras, "cli", LaunchData.ServerNone);
                NotificationSender.SendNotification(context, message, enableSound, NotificationTrackingHelper.OPENED_FROM_SUPPORT, serverId);
            }

            Log.i(TAG, "Push processed as 'Zendesk support push'");
            // This only takes effect because the service sends the intent as an ordered broadcast.
            this.abortBroadcast();
        }
    }
}
