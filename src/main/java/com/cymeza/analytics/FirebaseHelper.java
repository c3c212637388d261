/*
 * Bridges Unity calls to Firebase Analytics and Remote Config. Init must run first: it creates the
 * shared analytics instance from the current Unity activity and stores the Unity receiver name.
 * Every logging method checks that instance through IsFirebaseAvailable, then packs its arguments
 * into a Bundle and logs one event. Remote config follows its own path: TryGetFirebaseRemoteConfig
 * fetches and, on success, activates the values. OnLoadRemoteConfig then turns the fixed keys into
 * JSON for the stored receiver.
 */
package com.cymeza.analytics;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.cymeza.unity.UnityCallable;
import com.cymeza.unity.UnityMessage;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

import org.json.JSONObject;

public final class FirebaseHelper
{
    private static final String Tag = "FirebaseHelper";

    /**
     * Unity object that receives the remote config JSON; it stays null until Init runs, and while
     * it is null fetched configs are read but never delivered.
     */
    private static String _receiverName;

    /**
     * Set only by Init; IsFirebaseAvailable treats null here as not initialized, and every logging
     * call is dropped until then.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;

    //event name for prototype`s state
    private static final String QUEST_COMPLETE_EVENT = "quest_completed";

    //Unity receiver method for received config`s
    private static final String FIREBASE_CONFIG_CALLBACK = "OnFirebaseConfigReceivedCallback";

    //parameter key for prototype ID
    private static final String PROTOTYPE_ID = "prototype_id";

    /**
     * Remote config keys are this prefix followed by 1 through 9, as built in OnLoadRemoteConfig.
     */
    private static final String PARAM_PREFIX = "param";

    //virtual currency name
    private static final String CURRENCY_NAME = "crystal";

    /**
     * Reassigned on each TryGetFirebaseRemoteConfig call and read later from the completion
     * callback by OnLoadRemoteConfig.
     */
    private static FirebaseRemoteConfig mFirebaseRemoteConfig;

    /** Init Firebase Analytics and remember the Unity receiver */
    @UnityCallable
    public static void Init(String receiverName)
    {
        // Uses the activity Unity currently holds as context; calling Init again replaces both the
        // instance and the receiver name.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(UnityPlayer.currentActivity);

        _receiverName = receiverName;
    }

    /**
     * try to get remote config`s parameters from firebase server, sent to Unity once fetched
     * */
    @UnityCallable
    public static void TryGetFirebaseRemoteConfig()
    {
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // The settings are applied before fetch is issued, so that fetch runs with developer mode
        // on.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(true)
                .build();
        mFirebaseRemoteConfig.setConfigSettings(configSettings);

        Task<Void> task = mFirebaseRemoteConfig.fetch();

        // The listener is scoped to the current activity, so under the Task API it is removed if
        // that activity stops before the fetch completes.
        task.addOnCompleteListener(UnityPlayer.currentActivity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task)
            {
                // A failed fetch is silent: nothing is activated and Unity gets no callback.
                if(task.isSuccessful()) {
                    // Activation must come before OnLoadRemoteConfig so that getValue returns the
                    // newly fetched values rather than the previously active ones.
                    mFirebaseRemoteConfig.activateFetched();
                    FirebaseHelper.OnLoadRemoteConfig();
                }
            }
        });
    }

    /**
     * set current screen
     * */
    @UnityCallable
    public static void LogScreenFirebase(String pagePath)
    {
        if(IsFirebaseAvailable())
        {
            // The third argument is the screen class override and is a fixed literal, so only the
            // screen name varies between calls.
            mFirebaseAnalytics.setCurrentScreen(UnityPlayer.currentActivity, pagePath, "NotImplemented");
        }
    }

    @UnityCallable
    public static void LogEventFirebase(String eventCategory, String eventName, String eventLabel, long eventValue)
    {
        if(IsFirebaseAvailable())
        {
            Bundle params = new Bundle();
            params.putString("category", eventCategory);
            // The event name serves both as the Firebase event name and as the action parameter;
            // the value stays a long, for example 5 is stored as 5.
            params.putString("action", eventName);
            params.putString("label", eventLabel);
            params.putLong("value", eventValue);

            mFirebaseAnalytics.logEvent(eventName, params);
        }
    }

    /**
     * Report Traffic Source
     * */
    @UnityCallable
    public static void ReportCampaignFirebase(String campaignSource, String campaignName, String campaignMedium, String campaignKeyword, String campaignContent)
    {
        if(IsFirebaseAvailable())
        {
            Bundle params = new Bundle();
            params.putString("source", campaignSource);
            params.putString("campaign", campaignName);
            params.putString("medium", campaignMedium);
            params.putString("term", campaignKeyword);
            params.putString("content", campaignContent);

            // All five campaign fields are sent together as one event under a fixed name.
            mFirebaseAnalytics.logEvent("notification_campaign", params);

            Log.i(Tag, "Campaign tracked");
        }
    }

    /**
     * Set user id
     * */
    @UnityCallable
    public static void SetUserIdFirebase(String user_id)
    {
        if(IsFirebaseAvailable())
        {
            mFirebaseAnalytics.setUserId(user_id);
        }
    }

    /**
     * Report Virtual Currency
     * */
    @UnityCallable
    public static void ReportVirtualCurrency(String itemCategory, double crystalAmount, long itemId)
    {
        // Logged before the availability check, so the call shows in logcat even when the event is
        // dropped.
        Log.d(Tag, "itemCategory = " + itemCategory + "; ; value = " + crystalAmount + "; itemId = " + itemId);

        if(IsFirebaseAvailable())
        {
            Bundle params = new Bundle();
            params.putString("item_name", itemCategory);
            // The currency name is fixed, so only category, id and amount vary; for example
            // ("shop", 25.0, 3) logs spend_virtual_currency with item_name shop, item_id 3 and
            // value 25.0.
            params.putString("virtual_currency_name", CURRENCY_NAME);
            params.putLong("item_id", itemId);
            params.putDouble("value", crystalAmount);

            mFirebaseAnalytics.logEvent("spend_virtual_currency", params);
        }
    }

    /**
     * Report level up
     * */
    @UnityCallable
    public static void LevelUp(int levelNumber)
    {
        if(IsFirebaseAvailable())
        {
            Bundle params = new Bundle();
            // The level goes out as a string, for example 12 becomes "12".
            String levelNumberString = Integer.toString(levelNumber);
            params.putString(FirebaseAnalytics.Param.LEVEL, levelNumberString);

            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_UP, params);
        }
    }

    /**
     * Report join alliance
     * */
    @UnityCallable
    public static void TrackJoinGroup(long allianceServerId)
    {
        if(IsFirebaseAvailable())
        {
            Bundle params = new Bundle();
            // The alliance id is sent as a string under the standard group id parameter.
            String groupId = Long.toString(allianceServerId);
            params.putString(FirebaseAnalytics.Param.GROUP_ID, groupId);

            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.JOIN_GROUP, params);
        }
    }

    /**
     * Report completed tutorial
     * */
    @UnityCallable
    public static void TrackTutorialComplete()
    {
        if(IsFirebaseAvailable())
        {
            // No parameters are attached; the event name alone records the completion.
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.TUTORIAL_COMPLETE, null);
        }
    }

    /**
     * Report completed quest prototype
     * */
    @UnityCallable
    public static void TrackQuestState(int prototypeId)
    {
        if(IsFirebaseAvailable())
        {
            Bundle params = new Bundle();
            // For example, prototype 42 logs quest_completed with prototype_id "42".
            String prototypeIdString = Integer.toString(prototypeId);
            params.putString(PROTOTYPE_ID, prototypeIdString);

            mFirebaseAnalytics.logEvent(QUEST_COMPLETE_EVENT, params);
        }
    }

    /**
     * @return true, if Firebase Analytics was initialized
     */
    private static boolean IsFirebaseAvailable()
    {
        boolean isFirebaseInited = false;
        // Each failed check writes its own error line, so every dropped event leaves a trace in
        // logcat.
        if(mFirebaseAnalytics != null)
        {
            isFirebaseInited = true;
        }
        else
        {
            Log.e(Tag, "Firebase isn't inited");
        }

        return isFirebaseInited;
    }

    /**
     * Get config from Firebase, and send to unity as json`s string
     * */
    private static void OnLoadRemoteConfig()
    {
        HashMap<String, String> configMap = new HashMap<String, String>();

        // Reads param1 through param9 from the activated config; the nine keys are distinct, so
        // the JSON carries all of them with their string values, for example
        // {"param1":"...","param2":"...",...}.
        for(int i = 1; i < 10; i++)
        {
            String key = PARAM_PREFIX + i;
            FirebaseRemoteConfigValue value = mFirebaseRemoteConfig.getValue(key);
            configMap.put(key, value.asString());
        }

        if (configMap.size() != 0)
        {
            JSONObject configJson = new JSONObject(configMap);
            Log.i(Tag, "Received new configs from Firebase");

            // With no receiver set by Init, the JSON is built and logged but not delivered.
            if(_receiverName != null && !_receiverName.isEmpty())
            {
                // Unity receives the whole config as a single JSON string through the fixed
                // callback method name.
                new UnityMessage(_receiverName, FIREBASE_CONFIG_CALLBACK).sendString(configJson.toString());
            }
        }
    }
}
