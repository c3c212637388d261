/*
 * Sends to one receiver object and method through UnityPlayer.UnitySendMessage. put collects pairs
 * into a JSON object, which send serializes. sendString skips the JSON and sends its argument as
 * given.
 */
package com.cymeza.unity;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One message to a method of a Unity game object: either the JSON object built with put, or a
 * plain string.
 */
public class UnityMessage {
    private static final String Tag = "UnityMessage";

    private final String mReceiver;
    private final String mMethod;
    private final JSONObject mJson = new JSONObject();

    public UnityMessage(String receiver, String method) {
        mReceiver = receiver;
        mMethod = method;
    }

    /**
     * Returns this so calls can chain. For example, put("granted", true).send() sends
     * {"granted":true}. A JSONException is only logged, and that pair is left out.
     */
    public UnityMessage put(String key, String value) {
        try {
            mJson.put(key, value);
        } catch (JSONException e) {
            Log.e(Tag, e.getMessage());
        }
        return this;
    }

    public UnityMessage put(String key, boolean value) {
        try {
            mJson.put(key, value);
        } catch (JSONException e) {
            Log.e(Tag, e.getMessage());
        }
        return this;
    }

    public void send() {
        sendString(mJson.toString());
    }

    public void sendString(String message) {
        UnityPlayer.UnitySendMessage(mReceiver, mMethod, message);
    }
}
