/*
 * Turns a compact JSON payload into a RichNotificationData holding the tap action, a large-icon
 * URL, optional big-picture settings and a list of buttons. parse fills only those fields.
 * EnableSound, Message and RawData keep their defaults, and ServerId starts as
 * LaunchData.ServerNone, so any caller that needs them sets them afterwards. A failure anywhere in
 * parsing yields null instead of a partly filled object.
 */
package com.cymeza.richNotifications;

import android.os.Bundle;
import android.util.Log;

import com.cymeza.LaunchData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RichNotificationData {
    /**
     * One notification action button. IconId is 0 and Action is null when the payload has no "i"
     * or "dl" key.
     */
    public static class ButtonData {
        public String Text;
        public String Action;
        public int IconId;
    }

    /**
     * UseDefault selects a packaged picture instead of ImageUrl. ForceLoad makes the image load
     * skip the on-device cache.
     */
    public static class ImageData {
        public String ImageUrl;
        public boolean UseDefault;

        public boolean ForceLoad;
    }

    private static final String Tag = "RichNotificationData";

    public boolean EnableSound;
    public String Message;
    public String IconUrl;
    public ImageData ImageData;
    public List<ButtonData> Buttons;
    public String NotificationClickAction;
    public Bundle RawData;
    public int ServerId = LaunchData.ServerNone;

    /**
     * Returns null when json is malformed or any step throws. Absent keys do not throw: they give
     * null strings, false flags and 0 ints.
     */
    public static RichNotificationData parse(String json) {
        JSONObject dataJson;
        RichNotificationData data = null;
        try {
            dataJson = new JSONObject(json);

            data = new RichNotificationData();
            data.NotificationClickAction = dataJson.optString("d", null);
            data.IconUrl = dataJson.optString("r", null);

            final JSONObject imageData = dataJson.optJSONObject("iu");
            if (imageData != null) {
                data.ImageData = new ImageData();
                data.ImageData.ImageUrl = imageData.optString("u", null);
                data.ImageData.UseDefault = imageData.optBoolean("d");
                data.ImageData.ForceLoad = imageData.optBoolean("f");
            }

            final JSONArray buttons = dataJson.optJSONArray("b");
            // A "b" key that is missing or not an array leaves Buttons null, which setActions
            // treats as no buttons.
            if (buttons != null) {
                data.Buttons = new ArrayList<ButtonData>();
                for (int i = 0; i < buttons.length(); ++i) {
                    JSONObject button = buttons.optJSONObject(i);
                    if (button != null) {
                        ButtonData buttonData = new ButtonData();
                        buttonData.Text = button.optString("n", null);
                        // A button whose "n" label is missing or empty is dropped, so
                        // {"n":"","dl":"x"} adds nothing. Buttons can therefore be non-null but
                        // empty.
                        if (buttonData.Text != null && !buttonData.Text.isEmpty()) {
                            buttonData.Action = button.optString("dl", null);
                            buttonData.IconId = button.optInt("i");
                            data.Buttons.add(buttonData);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(Tag, e.getMessage());
            data = null;
        }

        return data;
    }
}
