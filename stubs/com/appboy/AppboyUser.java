// Stand-in for the Appboy marketing SDK's user (com.appboy.AppboyUser): its id and custom
// attributes, kept in memory.
package com.appboy;

import java.util.HashMap;
import java.util.Map;

public class AppboyUser {
    public final String userId;
    public final Map<String, String> customAttributes = new HashMap<String, String>();

    AppboyUser(String userId) {
        this.userId = userId;
    }

    public boolean setCustomUserAttribute(String key, String value) {
        customAttributes.put(key, value);
        return true;
    }
}
