/*
 * Wraps a single Google Analytics Tracker for calls from Unity. Init builds the tracker for a
 * property id and applies dispatch, dry-run, sampling, IP anonymization and app identity settings,
 * then sets isInited. LogScreen, LogEvent and ReportCampaign each check that flag and only log a
 * warning while it is false. ReportCampaign collects campaign fields through SetMapParam and sends
 * them as a screen view under a fixed screen name.
 */
package com.cymeza.analytics;

import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.cymeza.unity.UnityCallable;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

public final class GoogleAnalyticsHelper {

    private static final String CAMPAIGN_SCREEN_NAME = "CampaignScreenName";
    private static final String LOG_TAG = "AnalyticsHelper";
    /**
     * Guards every sending method; it is set only at the end of Init, after the tracker has been
     * configured.
     */
    private static boolean isInited = false;

    /**
     * These keys are Google Analytics Measurement Protocol field names for hit type and for
     * campaign source, name, medium, keyword and content, passed to setAll.
     */
    private static final String HIT_TYPE = "&t";
    private static final String CAMPAIGN_SOURCE = "&cs";
    private static final String CAMPAIGN_NAME = "&cn";
    private static final String CAMPAIGN_MEDIUM = "&cm";
    private static final String CAMPAIGN_KEYWORD = "&ck";
    private static final String CAMPAIGN_CONTENT = "&cc";

    private static Tracker mTracker;

    /**
     * Google analytics initialization
     * */
    @UnityCallable
    public static void Init(String propertyId,
                            int dispatchPeriod,
                            boolean dryRun,
                            float sampleRate,
                            boolean anonymizeIp,
                            String appId,
                            String appName,
                            String appVersion)
    {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(UnityPlayer.currentActivity);
        // Each Init call creates a new tracker for the property id and replaces the previous one.
        mTracker = analytics.newTracker(propertyId);
        analytics.setLocalDispatchPeriod(dispatchPeriod);
        analytics.setDryRun(dryRun);
        mTracker.setSampleRate(sampleRate);
        mTracker.setAnonymizeIp(anonymizeIp);
        mTracker.setAppId(appId);
        mTracker.setAppName(appName);
        mTracker.setAppVersion(appVersion);
        isInited = true;

        Log.v(LOG_TAG, "Init google analytics.");
    }

    @UnityCallable
    public static void LogScreen(String pagePath)
    {
        if (!isInited)
        {
            Log.w(LOG_TAG, "LogScreen was called, while Tracker is not init.");
        }
        else
        {
            // The screen name stays set on the shared tracker, so later hits carry it until
            // LogScreen or ReportCampaign changes it.
            mTracker.setScreenName(pagePath);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @UnityCallable
    public static void LogEvent(String eventCategory, String eventName, String eventLabel, long eventValue)
    {
        if (!isInited)
        {
            Log.w(LOG_TAG, "LogEvent was called, while Tracker is not init.");
        }
        else
        {
            HitBuilders.EventBuilder eventBuilder =
                    new HitBuilders.EventBuilder()
                            .setCategory(eventCategory)
                            .setAction(eventName)
                            .setValue(eventValue);
            // A null or empty label is left out of the hit, while category, action and value are
            // set on every call.
            if (eventLabel != null && eventLabel.length() != 0) {
                eventBuilder.setLabel(eventLabel);
            }
            mTracker.send(eventBuilder.build());
        }
    }

    /**
     * Campaign Traffic Source
     * */
    @UnityCallable
    public static void ReportCampaign(String campaignSource, String campaignName, String campaignMedium, String campaignKeyword, String campaignContent)
    {
        if(!isInited)
        {
            Log.w(LOG_TAG, "ReportCampaign was called, while Tracker is not init.");
        }
        else
        {
            Map<String, String> params = new HashMap<String, String>();
            SetMapParam(params, CAMPAIGN_SOURCE, campaignSource);
            SetMapParam(params, CAMPAIGN_NAME, campaignName);
            SetMapParam(params, CAMPAIGN_MEDIUM, campaignMedium);
            SetMapParam(params, CAMPAIGN_KEYWORD, campaignKeyword);
            SetMapParam(params, CAMPAIGN_CONTENT, campaignContent);
            // Null campaign arguments still appear in the hit as empty strings, because
            // SetMapParam substitutes them.
            SetMapParam(params, HIT_TYPE, "data");

            // This fixed screen name remains on the tracker for later event hits until the next
            // LogScreen call.
            mTracker.setScreenName(CAMPAIGN_SCREEN_NAME);
            mTracker.send(new HitBuilders.ScreenViewBuilder().setAll(params).build());

            Log.i(LOG_TAG, "Campaign tracked");
        }
    }

    /**
     * Passes the key and value to be set in the map.
     *
     * @param {String} paramName - Name of the parameter to set.
     * @param {String} paramValue - Value of the parameter to set.
     */
    private static void SetMapParam(Map<String, String> map, String paramName, String paramValue) {
        // Keeps null keys out of the map, while null values are turned into empty strings instead;
        // for example, a null campaignKeyword yields &ck mapped to "".
        if (paramName == null) {
            Log.w(LOG_TAG, "SetMapParam.set() called with a null paramName.");
            return;
        }

        if (paramValue == null) {
            paramValue = "";
        }

        map.put(paramName, paramValue);
    }

}
