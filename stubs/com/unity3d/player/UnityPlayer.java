// Stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer), the host that loads
// this plug-in. It renders nothing: it holds the current activity and keeps every message sent
// to Unity's game objects, so a test or the example can read what Unity would have received.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Each message as {gameObject, method, message}, in the order sent. */
    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        messages.add(new String[]{gameObject, method, message});
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
