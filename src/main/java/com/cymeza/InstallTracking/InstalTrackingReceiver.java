package com.cymeza.InstallTracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.cymeza.unity.UnityMessage;
import com.unity3d.player.UnityPlayer;

/**
 * Keeps the install referrer that the store broadcasts (INSTALL_REFERRER) until Unity asks for
 * it.
 */
public class InstalTrackingReceiver extends BroadcastReceiver {
    private static final String PREFERENCES_NAME = "InstalTrackingReceiver";
    private static final String REFERRER_KEY = "referrer";

    @Override
    public void onReceive(Context context, Intent intent) {
        getPreferences(context).edit().putString(REFERRER_KEY, intent.getStringExtra(REFERRER_KEY)).apply();
    }

    /**
     * Sends the kept referrer, or "" when none came yet.
     */
    public static void RequestInstallInfo(String receiverName) {
        String referrer = getPreferences(UnityPlayer.currentActivity).getString(REFERRER_KEY, "");
        new UnityMessage(receiverName, "OnInstallInfoReceived").sendString(referrer);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
