/*
 * Receives GCM messages and rebroadcasts each payload as an ordered broadcast under a fixed
 * action, limited to this app's package. The receivers can then take turns, and any of them can
 * stop the chain by aborting. Send errors and deleted pending messages are only logged.
 */
package com.cymeza.notifications.push;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

public class PushNotificationListenerService extends GcmListenerService
{
    public static final String PushNotificationReceivedIntentName = "com.cymeza.notifications.PushNotificationReceived";

    public static final String TAG = PushNotificationListenerService.class.getSimpleName();

    @Override
    public void onMessageReceived(String from, Bundle bundle)
    {
        Intent pushNotificationReceivedIntent = new Intent(PushNotificationReceivedIntentName);
        // With the package set, only receivers inside this app get the push data.
        pushNotificationReceivedIntent.setPackage(getPackageName());
        pushNotificationReceivedIntent.putExtras(bundle);
        // The broadcast is ordered because abortBroadcast in the receivers only takes effect in
        // ordered broadcasts. The null permission means no extra permission is needed to receive
        // it.
        sendOrderedBroadcast(pushNotificationReceivedIntent, null);
    }

    @Override
    public void onSendError(String msgId, String error)
    {
        Log.e(TAG, String.format("MsgId = %s; Error: %s", msgId, error));
    }

    @Override
    public void onDeletedMessages()
    {
        Log.w(TAG, "GCM server deletes pending messages because of limit");
    }
}
