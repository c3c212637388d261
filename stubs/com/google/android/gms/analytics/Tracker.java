// Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics.Tracker). A hit is the
// tracker's fields overlaid by the built map, as the real tracker sends it; the stand-in for the
// analytics server keeps each hit in HITS and logs it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    public static final List<Map<String, String>> HITS = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private final Map<String, String> mFields = new HashMap<String, String>();

    Tracker(String trackingId) {
        mFields.put("&tid", trackingId);
    }

    public void setSampleRate(double sampleRate) {
        mFields.put("&sf", Double.toString(sampleRate));
    }

    public void setAnonymizeIp(boolean anonymize) {
        mFields.put("&aip", anonymize ? "1" : "0");
    }

    public void setAppId(String appId) {
        mFields.put("&aid", appId);
    }

    public void setAppName(String appName) {
        mFields.put("&an", appName);
    }

    public void setAppVersion(String appVersion) {
        mFields.put("&av", appVersion);
    }

    public void setScreenName(String screenName) {
        mFields.put("&cd", screenName);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(mFields);
        hit.putAll(params);
        HITS.add(hit);
        Log.i("GoogleAnalytics", "hit " + hit);
    }
}
