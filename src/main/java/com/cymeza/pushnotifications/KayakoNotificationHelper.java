/*
 * Handles pushes whose "ti", "message", "sound" and "t" extras are all non-blank strings. It
 * passes "ti" and "t" to the answer-received callback in KayakoHelper. It then posts a
 * notification tagged OPENED_FROM_SUPPORT only while the activity is not visible.
 */
package com.cymeza.pushnotifications;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.cymeza.CustomApplication;
import com.cymeza.KayakoHelper;
import com.cymeza.LaunchData;
import com.cymeza.notifications.NotificationSender;
import com.cymeza.notifications.logs.NotificationTrackingHelper;

final class KayakoNotificationHelper {
    private static final String TAG = "KayakoNotifyHelper";

    static boolean ProcessNotification(Context service, Bundle data) {
        if (data != null &&
                GcmNotificationHelper.ContainsStringKey(data, "ti") &&
                GcmNotificationHelper.ContainsStringKey(data, "message") &&
                GcmNotificationHelper.ContainsStringKey(data, "sound") &&
                GcmNotificationHelper.ContainsStringKey(data, "t")) {
            try {
                boolean soundEnabled = !data.getString("sound", "1").equals("0");
                String message = data.getString("message");
                String ticket = data.getString("ti");
                String typeId = data.getString("t");
                int serverId = GcmNotificationHelper.GetStringKeyAsInt(data, "cli", LaunchData.ServerNone);
                KayakoHelper.onKayakoAnswerReceived(ticket, typeId);

                // With the activity visible nothing is posted, yet true is still returned, so no
                // later handler shows this push.
                if (!CustomApplication.isActivityVisible()) {
                    Context context = service.getApplicationContext();
                    NotificationSender.SendNotification(context, message, soundEnabled, NotificationTrackingHelper.OPENED_FROM_SUPPORT, serverId);
                }
            } catch (Exception ex) {
                // Any exception returns false, so GcmIntentService offers the bundle to the game
                // and fallback handlers next.
                Log.e(TAG, ex.getMessage());
                return false;
            }
            Log.i(TAG, "Push processed as 'Kayako push'");
            return true;
        }
        return false;
    }
}
