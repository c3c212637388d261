/*
 * Catch-all receiver: any push with a "message" string is shown as a plain notification, with
 * server id from "cli". It never aborts the broadcast, and it logs under the service's tag.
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

public class UnknownPushNotificationListener extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Bundle extras = intent.getExtras();
        if(extras != null && GcmNotificationHelper.ContainsStringKey(extras, "message"))
        {
            // Only "message" is required here, so an absent "sound" defaults to "1" and the
            // notification plays sound.
            boolean enableSound = !extras.getString("sound", "1").equals("0");
            String message = extras.getString("message");
            // A missing or non-numeric "cli" becomes -1.
            int serverId = GcmNotificationHelper.GetStringKeyAsInt(extras, "cli", LaunchData.ServerNone);
            // No tracking log is written on this path.
            NotificationSender.SendNotification(context, message, enableSound, serverId);
            Log.i(PushNotificationListenerService.TAG, "Push processed as 'Unknown'");
        }
    }
}
