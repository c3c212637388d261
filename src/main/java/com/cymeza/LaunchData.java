/*
 * Holds a server id and a raw URL and serializes them into a compact JSON string. ServerNone (-1)
 * marks that no server is set.
 */
package com.cymeza;

import android.util.Log;

import org.json.JSONObject;

public class LaunchData {
    private static final String Tag = "LaunchData";

    public final static int ServerNone = -1;
    public final static String ServerNoneStr = "-1";
    public int ServerId = ServerNone;
    public String Url;

    public LaunchData() {}

    public LaunchData(int serverId, String rawUrl) {
        Set(serverId, rawUrl);
    }

    public void Set(int serverId, String rawUrl) {
        ServerId = serverId;
        Url = rawUrl;
    }

    public String toJsonStr() {
        String res = null;

        try {
            JSONObject obj = new JSONObject();
            // With ServerId 3 and Url "x" this gives {"s":3,"u":"x"}, and with ServerId -1 it
            // gives {"u":"x"}. A null Url adds no key, so an object with neither field yields
            // null.
            if(ServerId != ServerNone)
                obj.put("s", ServerId);
            obj.put("u", Url);
            if(obj.length() != 0)
                res = obj.toString();
        } catch (Exception e) {
            // Any serialization failure is logged and null is returned.
            Log.e(Tag, e.getMessage());
        }

        return res;
    }
}
