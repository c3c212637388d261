/*
 * Fetches a GCM token for the sender id, which is looked up by name in the string resources. The
 * token is stored through GcmNotificationHelper only when it differs from the stored one. This
 * runs on the IntentService worker thread, so the blocking getToken call is allowed.
 */
package com.cymeza.notifications.push;

import android.app.IntentService;
import android.content.Intent;
import android.content.res.Resources;

import com.cymeza.pushnotifications.GcmNotificationHelper;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class RegistrationIntentService extends IntentService
{
    public RegistrationIntentService()
    {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String token = null;
        InstanceID instanceID = InstanceID.getInstance(this);
        Resources res = getApplication().getResources();
        // If no string resource is named google_sender_id, getIdentifier returns 0 and getString
        // throws Resources.NotFoundException.
        String senderId = res.getString(res.getIdentifier("google_sender_id", "string", getPackageName()));

        try
        {
            token = instanceID.getToken(senderId, "GCM", null);
        }
        catch (IOException e)
        {
            // After an IOException the token stays null, so the check below stores nothing.
            e.printStackTrace();
        }

        // This skips the write when the fetched token matches the stored one.
        if (token != null && !GcmNotificationHelper.getRegistrationId(this).equals(token))
        {
            GcmNotificationHelper.storeRegistrationId(this, token);
        }
    }
}
