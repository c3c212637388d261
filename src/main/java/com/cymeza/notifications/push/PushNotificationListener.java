/*
 * Declares one check-and-handle method that takes a context and push extras and returns a boolean.
 */
package com.cymeza.notifications.push;

import android.content.Context;
import android.os.Bundle;

public interface PushNotificationListener
{
    String TAG = PushNotificationListener.class.getSimpleName();

    boolean TryProcess(Context context, Bundle extras);
}
