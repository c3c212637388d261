/*
 * Holds the Unity receiver object and method, plus the latest deep-link JSON, in static fields.
 * Init sets the receiver, and CustomAppboyNavigator stores data through setDeeplinkData. Unity
 * pulls the data with GetDeeplinkData, and user id and custom attribute changes go to the Appboy
 * instance of the current Unity activity.
 */
package com.cymeza.appboy;

import android.util.Log;

import com.appboy.Appboy;
import com.unity3d.player.UnityPlayer;

public class AppboyWrapper {

    // Appboy Log Tag
    private static final String TAG = "CymezaAppboy";

    private static String ReceiverName = null;
    private static String ReceiverMethod = null;
    /**
     * Not cleared after delivery, so each GetDeeplinkData call resends the same data until a new
     * value replaces it.
     */
    private static String DeeplinkData = null;

    public AppboyWrapper() {

    }

    public static void Init(final String objName, final String methodName) {

        Log.i(TAG, "SetReceiver [ObjectName=" + objName + "] [MethodName=" + methodName + "]");

        ReceiverName = objName;
        ReceiverMethod = methodName;

    }

    public static void setDeeplinkData(final String data) {
        DeeplinkData = data;
    }

    public static void GetDeeplinkData () {
        // Sends nothing until Init has set both receiver names and a deep link has been stored;
        // either of these may happen first.
        if (DeeplinkData != null && ReceiverName != null &&
                ReceiverMethod != null) {

            UnityPlayer.UnitySendMessage(ReceiverName, ReceiverMethod,
                    DeeplinkData);
        }
    }

    /*
     * Change the current Appboy user to the given id.
     */
    public static void SetUser(final String userId) {
        Appboy appboy = Appboy.getInstance(UnityPlayer.currentActivity);
        appboy.changeUser(userId);
    }

    public static void SetUserCustomAttribute(final String keyValue,
                                              final String strValue) {
        Appboy appboy = Appboy.getInstance(UnityPlayer.currentActivity);
        appboy.getCurrentUser().setCustomUserAttribute(keyValue, strValue);
    }
}
