package com.cymeza.analytics;

import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.cymeza.unity.UnityCallable;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

/**
 * analytics helper class.
 */
public final class AnalyticsHelper {
    private final static String CAMPAIGN_SCREEN_NAME = "CampaignScreenName";

    /**
     * Measurement Protocol field keys for campaign source, name, medium, keyword and content. They
     * are copied into the hit as raw fields through setAll.
     */
    private final static String CAMPAIGN_SOURCE = "&cs";
    private final static String CAMPAIGN_NAME = "&cn";
    private final static String CAMPAIGN_MEDIUM = "&cm";
    private final static String CAMPAIGN_KEYWORD = "&ck";
    private final static String CAMPAIGN_CONTENT = "&cc";
    /**
     * Hit-type key. ReportCampaign sets it to "data", replacing the "screenview" type that
     * ScreenViewBuilder puts in first.
     */
    private final static String HIT_TYPE = "&t";

    private static final String LOG_TAG = "AnalyticsHelper";
    private static GoogleAnalytics mAnalytics;
    private static Tracker mTracker;
    /**
     * Set only after the tracker is fully configured. LogScreen, LogEvent and ReportCampaign
     * return without sending until it is true.
     */
    private static boolean isInited = false;

    /**
     * init gAnalytics, uses the current Unity activity.
     *
     * @param trackingId       tracking id
     * @param localDispatchSec local dispatch period
     * @param isDryRun         should datas be send to google?
     * @param sampleRate       rate of google send
     * @param anonymizeIp      should hide user's ip?
     * @param appId            client's application id
     * @param appName          client's application name
     * @param appVersion       client's application version
     */
    @UnityCallable
    public static void Init(final String trackingId, final int localDispatchSec,
                            boolean isDryRun, float sampleRate,
                            boolean anonymizeIp, final String appId, final String appName, final String appVersion) {
        // Needs the Unity activity to exist. Calling Init again replaces the tracker and applies
        // the new settings.
        mAnalytics = GoogleAnalytics.getInstance(UnityPlayer.currentActivity);
        mTracker = mAnalytics.newTracker(trackingId);
        mAnalytics.setLocalDispatchPeriod(localDispatchSec);
        mAnalytics.setDryRun(isDryRun);
        mTracker.setSampleRate(sampleRate);
        mTracker.setAnonymizeIp(anonymizeIp);
        mTracker.setAppId(appId);
        mTracker.setAppName(appName);
        mTracker.setAppVersion(appVersion);
        isInited = true;

        Log.v(LOG_TAG, "Init google analytics.");
    }

    /**
     * log screen visible.
     *
     * @param screenName screen name
     */
    @UnityCallable
    public static void LogScreen(final String screenName) {
        if (!isInited) {
            Log.w(LOG_TAG, "LogScreen was called, while Tracker is not init.");
            return;
        }
        // The screen name stays on the tracker and goes with later hits until another screen is
        // set.
        mTracker.setScreenName(screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * send event to gAnalytics.
     *
     * @param category   the event category
     * @param eventName  the event action
     * @param eventLabel the event label
     * @param value      the event value
     */
    @UnityCallable
    public static void LogEvent(final String category, final String eventName, final String eventLabel, final long value) {
        if (!isInited) {
            Log.w(LOG_TAG, "LogEvent was called, while Tracker is not init.");
            return;
        }
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder().setCategory(category).setAction(eventName).setValue(value);
        // A null or empty label is left off the hit instead of being sent as an empty string.
        if (eventLabel != null && eventLabel.length() != 0) {
            builder.setLabel(eventLabel);
        }

        mTracker.send(builder.build());
    }

    /**
     * campaign tracking.
     *
     * @param campSource  campaign source
     * @param campName    campaign name
     * @param campMedium  campaign medium
     * @param campKeyword campaign keyword
     * @param campContent campaign contents
     */
    @UnityCallable
    public static void ReportCampaign(final String campSource,
                               final String campName,
                               final String campMedium,
                               final String campKeyword,
                               final String campContent) {
        if (!isInited) {
            Log.w(LOG_TAG, "ReportCampaign was called, while Tracker is not init.");
            return;
        }
        Map<String, String> mapParam = new HashMap<String, String>();
        SetMapParam(mapParam, CAMPAIGN_SOURCE, campSource);
        SetMapParam(mapParam, CAMPAIGN_NAME, campName);
        SetMapParam(mapParam, CAMPAIGN_MEDIUM, campMedium);
        SetMapParam(mapParam, CAMPAIGN_KEYWORD, campKeyword);
        SetMapParam(mapParam, CAMPAIGN_CONTENT, campContent);
        SetMapParam(mapParam, HIT_TYPE, "data");
        // This leaves CAMPAIGN_SCREEN_NAME as the tracker's screen for later hits until LogScreen
        // sets another.
        mTracker.setScreenName(CAMPAIGN_SCREEN_NAME);
        // setAll runs after the builder's defaults, so these map values take precedence over them.
        mTracker.send(new HitBuilders.ScreenViewBuilder().setAll(mapParam).build());

        Log.i(LOG_TAG, "Campaign tracked");
    }

    /**
     * A null value is stored as "", so every campaign key is always present. A null key is skipped
     * with a warning.
     */
    public static void SetMapParam(Map map, String paramName, String paramValue) {
        if (paramName == null) {
            Log.w(LOG_TAG, "SetMapParam.set() called with a null paramName.");
        } else {
            map.put(paramName, paramValue == null ? "" : paramValue);
        }
    }
}
