/*
 * Handles incoming Google Cloud Messaging intents on the IntentService worker thread. Send errors
 * and server-side deletions are only logged, while regular messages go to sendNotification. That
 * method offers the extras to three handlers in turn: the one in KayakoNotificationHelper, the
 * game push handler, and a fallback that needs only a message. The first handler to return true
 * ends the chain, and each handler posts through NotificationSender or RichNotificationSender.
 */
package com.cymeza.pushnotifications;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.cymeza.LaunchData;
import com.cymeza.notifications.NotificationSender;
import com.cymeza.notifications.logs.NotificationTrackingHelper;
import com.cymeza.richNotifications.RichNotificationData;
import com.cymeza.richNotifications.RichNotificationHelper;
import com.cymeza.richNotifications.RichNotificationSender;

public class GcmIntentService extends IntentService {
    public static final String TAG = "GCMIntentService";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (extras != null && !extras.isEmpty()) { // has effect of unparcelling Bundle
             /*
             * Filter messages based on message type; message types that are
             * not recognized are ignored.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Log.e(TAG, "Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Log.w(TAG, "Deleted messages on server: " + extras.toString());
            }
            // If it's a regular GCM message, do some work.
            else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // Post notification of received message.
                sendNotification(extras);
                Log.i(TAG, "Received: " + extras.toString());
            }
        }
    }

    /**
     * Order matters: a bundle with non-blank "ti", "message", "sound" and "t" goes to the first
     * handler even if it also has "d". The fallback only sees bundles that both earlier handlers
     * refused or failed on.
     */
    private void sendNotification(Bundle data) {
        if (KayakoNotificationHelper.ProcessNotification(this, data)) {
            return;
        }
        if(ProcessGamePush(data)) {
            return;
        }
        if (ProcessUnknown(data)) {
            return;
        }
        Log.e(TAG, "Push notification error: can't process notification data");
    }

    private boolean ProcessGamePush(Bundle data) {
        // Each key must hold a non-blank string, as ContainsStringKey checks.
        if (data != null &&
                GcmNotificationHelper.ContainsStringKey(data, "sound") &&
                GcmNotificationHelper.ContainsStringKey(data, "t") &&
                GcmNotificationHelper.ContainsStringKey(data, "message") &&
                GcmNotificationHelper.ContainsStringKey(data, "d")) {
            try {
                // Only the exact string "0" mutes; "1", "yes" or " 0" keep sound on.
                boolean soundEnabled = !data.getString("sound", "1").equals("0");
                String message = data.getString("message");
                // Unlike the fallback, a non-numeric "cli" throws here and the catch returns
                // false. For "cli" = "abc", the fallback then posts the message with
                // LaunchData.ServerNone.
                int serverId = Integer.parseInt(data.getString("cli", LaunchData.ServerNoneStr));

                // When TryParse returns null, the push is logged and posted as plain text.
                // Otherwise the parsed rich data gets the shared fields and the raw bundle and
                // goes to RichNotificationSender.
                RichNotificationData richData = RichNotificationHelper.TryParse(data);
                if (richData == null) {
                    NotificationTrackingHelper.LogPushNotification(this, data);
                    NotificationSender.SendNotification(this, message, soundEnabled, serverId);
                } else {
                    richData.Message = message;
                    richData.EnableSound = soundEnabled;
                    richData.RawData = data;
                    richData.ServerId = serverId;
                    RichNotificationSender.Send(this, richData);
                }
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage());
                return false;
            }
            Log.i(TAG, "Push processed as 'Game push'");
            return true;
        }
        return false;
    }

    private boolean ProcessUnknown(Bundle data) {
        // Needs only a non-blank "message"; sound falls back to on and the server id to
        // LaunchData.ServerNone.
        if (data != null && GcmNotificationHelper.ContainsStringKey(data, "message")) {
            boolean soundEnabled = !data.getString("sound", "1").equals("0");
            String message = data.getString("message");
            int serverId = GcmNotificationHelper.GetStringKeyAsInt(data, "cli", LaunchData.ServerNone);

            NotificationSender.SendNotification(this, message, soundEnabled, serverId);

            Log.i(TAG, "Push processed as 'Unknown'");
            return true;
        }
        return false;
    }
}
