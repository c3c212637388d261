// Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics). Google's
// servers are a host that is not rebuilt: each event (name and parameters) is kept in EVENTS and
// logged; a screen is kept as the event "screen_view", and the user id in userId.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class FirebaseAnalytics {
    public static class Event {
        public static final String LEVEL_UP = "level_up";
        public static final String JOIN_GROUP = "join_group";
        public static final String TUTORIAL_COMPLETE = "tutorial_complete";
    }

    public static class Param {
        public static final String LEVEL = "level";
        public static final String GROUP_ID = "group_id";
    }

    public static final List<Map.Entry<String, Bundle>> EVENTS = Collections.synchronizedList(new ArrayList<Map.Entry<String, Bundle>>());
    public static volatile String userId;

    private static FirebaseAnalytics sInstance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        Bundle params = new Bundle();
        params.putString("screen_name", screenName);
        params.putString("screen_class", screenClassOverride);
        logEvent("screen_view", params);
    }

    public void logEvent(String name, Bundle params) {
        EVENTS.add(new AbstractMap.SimpleEntry<String, Bundle>(name, params));
        Log.i("FirebaseAnalytics", "event " + name + " " + params);
    }

    public void setUserId(String id) {
        userId = id;
        Log.i("FirebaseAnalytics", "user " + id);
    }
}
