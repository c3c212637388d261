/*
 * Keeps a persisted log of received local and push notifications and records how the app was
 * opened, for the Unity side to query. Each log entry is a NotificationData serialized to JSON and
 * stored as one string in a string set in the package-named SharedPreferences. Every change reads
 * a copy of that set, edits it and writes the whole set back. The newest entry, chosen by its
 * ReceivingDate, is the one that ChangeLastActionId and deeplink handling rewrite. The static
 * visibility and open-from-intent flags are shared state: SetActivityVisible decides how new
 * entries are marked, and OnOpenFromIntent must run before SetLaunchReason for an intent's extras
 * to be read.
 */
package com.cymeza.notifications.logs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;

import com.cymeza.notifications.NotificationSender;
import com.cymeza.pushnotifications.GcmNotificationHelper;
import com.unity3d.player.UnityPlayer;

import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationTrackingHelper {
    /**
     * Set only by SetActivityVisible. While true, new entries get Action InGame and the
     * GcmNotificationHelper load callback is skipped; otherwise they get NotEffective and the
     * callback runs.
     */
    private static boolean isActivityVisible = false;
    //reason the app was opened, one of the OpenFrom* values
    private static int mOpenReason = 0;
    //true if the app was opened from an intent
    private static boolean mIsOpenFromIntent = false;

    /**
     * Values returned by GetOpenReason, distinct from the OPENED_* codes that arrive in intent
     * extras.
     */
    public static final int OpenFromTray = 0;
    public static final int OpenFromIcon = 1;
    public static final int OpenFromNotification = 2;
    public static final int OpenFromSupport = 3;


    public static int GetOpenReason() {
        return mOpenReason;
    }

    /**
     * Returns a JSON array whose elements are the stored entry strings themselves (JSON text
     * inside strings, not nested objects), in the set's iteration order, or null when the log is
     * empty.
     */
    public static String GetAllNotification() {
        Context context = UnityPlayer.currentActivity;
        Set<String> notifyLogsSet = readNotificationsLogs(context);
        if (notifyLogsSet.size() == 0)
            return null;
        JSONArray array = new JSONArray();
        for (String log : notifyLogsSet) {
            try {
                array.put(log);
            } catch (Exception e) {
                Log.e(Tag, e.getMessage());
            }
        }
        Log.v(Tag, "Returned " + array.length() + " notifications");
        if (array.length() == 0) {
            return null;
        }
        return array.toString();
    }


    /**
     * Rewrites only the newest entry by ReceivingDate with the given action id. The old string is
     * removed before the new one is added because the set holds whole JSON strings, so an edited
     * entry would otherwise sit beside its stale copy. Nothing is written if the log is empty or
     * FromJson returns null.
     */
    public static void ChangeLastActionId(int actionId) {
        Context context = UnityPlayer.currentActivity;
        Set<String> notifyLogsSet = readNotificationsLogs(context);
        if (notifyLogsSet.size() == 0)
            return;
        String jsonLog = getLastNotification(notifyLogsSet);
        try {
            JSONObject object = new JSONObject(jsonLog);
            NotificationData notificationData = NotificationData.FromJson(object, actionId, true);
            if (notificationData == null) return;
            notifyLogsSet.remove(jsonLog);
            notifyLogsSet.add(notificationData.ToJson());
            updateNotificationsLogs(notifyLogsSet, context);
        } catch (JSONException e) {
            Log.e(Tag, e.getMessage());
        }
    }

    /**
     * Passing null to updateNotificationsLogs makes putStringSet remove the key, which drops every
     * entry.
     */
    public static void RemoveLogs() {
        Context context = UnityPlayer.currentActivity;
        updateNotificationsLogs(null, context);
        Log.i(Tag, "Notifications removed");
    }

    /**
     * Returns what NotificationData.GetReceivingDate yields for the newest entry, or null for an
     * empty log or unparsable JSON.
     */
    public static String GetLastNotificationDate() {
        Context context = UnityPlayer.currentActivity;
        Set<String> notifyLogSet = readNotificationsLogs(context);
        if (notifyLogSet.size() == 0)
            return null;
        try {
            String jsonLog = getLastNotification(notifyLogSet);
            JSONObject object = new JSONObject(jsonLog);
            return NotificationData.GetReceivingDate(object);
        } catch (JSONException e) {
            Log.e(Tag, e.getMessage());
        }
        return null;
    }


    /**
     * An extra missing TYPE_ID_KEY is only logged; the entry is still saved with TypeId -1.
     * Sending date and group id are null for local entries.
     */
    public static void LogLocalNotification(Context context, Bundle intentExtra) {
        int typeId = intentExtra.getInt(TYPE_ID_KEY, -1);
        if (typeId == -1) {
            Log.i(Tag, "Parsing error: " + intentExtra.toString());
        }
        NotificationTrackingHelper.saveLocalNotification(context, true, typeId, null, null);
        if (!isActivityVisible) GcmNotificationHelper.OnLoadNotifications();
    }


    /**
     * Reads the short payload keys defined below from the push data; a missing string key leaves
     * that field null. The receiving date is the current device time in milliseconds.
     */
    public static void LogPushNotification(Context context, Bundle data) {
        Time time = new Time();
        time.setToNow();
        NotificationData notificationData = new NotificationData();
        notificationData.IsLocal = false;
        // A missing or non-numeric "t" is saved as TypeId -1, as a local notification without a
        // type id is.
        notificationData.TypeId = GcmNotificationHelper.GetStringKeyAsInt(data, PUSH_TYPE_ID_KEY, -1);
        notificationData.ReceivingDate = time.toMillis(false);
        notificationData.Action = isActivityVisible ? NotificationData.InGame : NotificationData.NotEffective;
        notificationData.SendingDate = data.getString(SENDING_DATE_KEY);
        notificationData.GroupId = data.getString(GROUP_ID_KEY);
        notificationData.CampaignId = data.getString(CAMPAIGN_ID);
        notificationData.CampaignRevisionId = data.getString(CAMPAIGN_REVISION_ID);
        notificationData.CampaignRunId = data.getString(CAMPAIGN_RUN_ID);
        notificationData.GroupLabel = data.getString(GROUP_LABEL);
        saveNotification(context, notificationData);
        if (!isActivityVisible) GcmNotificationHelper.OnLoadNotifications();
    }

    /* Deeplink */

    public static void OnOpenFromIntent() {
        // Arms a one-shot flag that the next SetLaunchReason consumes.
        mIsOpenFromIntent = true;
    }

    /**
     * Without a prior OnOpenFromIntent the reason is OpenFromTray. Otherwise the flag is cleared
     * first, so an intent is read at most once, and a null intent or extras leaves the previous
     * reason unchanged. Example: OPEN_FROM_KEY 1 gives OpenFromNotification (2), 2 gives
     * OpenFromSupport (3), and a missing key reads as -1 and, like any other value, gives
     * OpenFromIcon (1).
     */
    public static void SetLaunchReason(Intent intent) {
        if (!mIsOpenFromIntent) {
            mOpenReason = OpenFromTray;
            Log.i(Tag, "Open reason = " + mOpenReason);
            return;
        }
        mIsOpenFromIntent = false;
        if (intent == null) return;
        Bundle extras = intent.getExtras();
        if (extras == null) return;
        int openFromReason = extras.getInt(OPEN_FROM_KEY, OPENED_UNPARSED);
        switch (openFromReason) {
            case OPENED_FROM_NOTIFICATION:
                mOpenReason = OpenFromNotification;
                break;
            case OPENED_FROM_SUPPORT:
                mOpenReason = OpenFromSupport;
                break;
            default:
                mOpenReason = OpenFromIcon;
                break;
        }
        Log.i(Tag, "Open reason = " + mOpenReason);
    }

    /**Notification visual event check*/
    public static void SetActivityVisible(Context context, boolean visible) {
        // Stores the inverse of visible through NotificationSender, so a hidden activity writes
        // true.
        isActivityVisible = visible;
        NotificationSender.WriteNotificationPreferences(context, !visible);
    }

    /**
     * Takes the "f" query parameter of the deeplink URL extra as an integer and stores it, with
     * the deeplink source, into the newest log entry. An unknown source is only warned about and
     * still used. A missing URL or parameter returns quietly; a non-numeric value throws
     * NumberFormatException, which the catch logs before returning.
     */
    public static void CheckDeeplinkOpen(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null)
            return;

        int deeplinkSource = extras.getInt(DEEPLINK_SOURCE, NotificationData.DeeplinkSourceNone);
        if (deeplinkSource == NotificationData.DeeplinkSourceNone) {
            Log.w(Tag, "unknown deeplink source");
        }
        String notification = extras.getString(DEEPLINK_URL, null);
        try {
            String notificationFrom = getParamFromUrl("f", notification);
            if (notificationFrom == null || notificationFrom.isEmpty()) {
                return;
            }
            updateLastNotification(Integer.parseInt(notificationFrom), deeplinkSource);
        } catch (Exception e) {
            Log.e(Tag, e.getMessage());
            return;
        }
        Log.i(Tag, "chechDeeplinkOpen is OK");
    }

    /**Logs core*/

    private static String getLastNotification(Set<String> set) {
        // Picks the entry with the largest ReceivingDate, skipping entries that lack that key or
        // hold bad JSON; on equal dates the first one iterated wins. Example: dates 5, 9, 9 give
        // the first entry dated 9.
        String lastNotification = null;
        long lastDate = 0;
        for (String notification : set)
            try {
                JSONObject object = new JSONObject(notification);
                if (!object.has(RECEIVING_DATE_KEY)) {
                    continue;
                }
                long receivingDate = object.getLong(RECEIVING_DATE_KEY);
                // The null check lets the first dated entry win even when its date is 0 or
                // negative.
                if (lastNotification == null || receivingDate > lastDate) {
                    lastDate = receivingDate;
                    lastNotification = notification;
                }
            } catch (JSONException e) {
                Log.e(Tag, e.getMessage());
            }
        return lastNotification;
    }

    /**
     * Same replace-newest steps as ChangeLastActionId, using the FromJson overload that takes the
     * deeplink values.
     */
    private static void updateLastNotification(int notificationFrom, int deeplinkSource) {
        Context context = UnityPlayer.currentActivity;
        Set<String> notifyLogsSet = readNotificationsLogs(context);
        if (notifyLogsSet.size() == 0)
            return;
        String notification = getLastNotification(notifyLogsSet);
        try {
            JSONObject object = new JSONObject(notification);
            NotificationData notificationData = NotificationData.FromJson(object, notificationFrom, deeplinkSource);
            if (notificationData == null) return;
            notifyLogsSet.remove(notification);
            notifyLogsSet.add(notificationData.ToJson());
            updateNotificationsLogs(notifyLogsSet, context);
        } catch (JSONException e) {
            Log.e(Tag, e.getMessage());
        }
    }
    /*Notification log support*/

    private static Set<String> readNotificationsLogs(Context context) {
        // One preferences file named after the package holds the log, and the empty default means
        // the result is never null.
        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // copy, so that changes to the set are seen as changes when written back
        return new LinkedHashSet<String>(sharedPref.getStringSet(NOTIFICATION_LOGS_KEY, new LinkedHashSet<String>()));
    }

    /**
     * Replaces the stored set as a whole; apply() saves asynchronously, so callers do not wait for
     * the disk write.
     */
    private static void updateNotificationsLogs(Set<String> notifyLogsSet, Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        if (notifyLogsSet == null) {
            Log.w(Tag, "Logs Set is null");
        }
        editor.putStringSet(NOTIFICATION_LOGS_KEY, notifyLogsSet);
        editor.apply();
    }

    /**
     * A null ToJson result skips the add, but the set is still written back unchanged.
     */
    private static void saveNotification(Context context, NotificationData dataObject) {
        Set<String> notifyLogsSet = readNotificationsLogs(context);
        String jsonNotification = dataObject.ToJson();
        if (jsonNotification != null) {
            notifyLogsSet.add(jsonNotification);
            Log.i(Tag, "Saving notification: " + jsonNotification);
        }
        updateNotificationsLogs(notifyLogsSet, context);
    }

    /**
     * Same read, add and write-back steps as saveNotification, but the campaign and group label
     * fields are left unset.
     */
    private static void saveLocalNotification(Context context, boolean isLocal, int typeId, String sendingDate, String groupId) {
        Time time = new Time();
        time.setToNow();
        Set<String> notifyLogsSet = readNotificationsLogs(context);
        NotificationData data = new NotificationData();
        data.IsLocal = isLocal;
        data.TypeId = typeId;
        data.ReceivingDate = time.toMillis(false);
        data.Action = isActivityVisible ? NotificationData.InGame : NotificationData.NotEffective;
        data.SendingDate = sendingDate;
        data.GroupId = groupId;
        String jsonNotification = data.ToJson();
        if (jsonNotification != null) {
            notifyLogsSet.add(jsonNotification);
            Log.i(Tag, "Saving notification: " + jsonNotification);
        }
        updateNotificationsLogs(notifyLogsSet, context);
    }


    private static Map<String, List<String>> splitQuery(String query) {
        if (query == null || query.isEmpty()) {
            return null;
        }
        String[] parts = query.split("\\?", 2);
        if (parts.length != 2) {
            return null;
        }
        query = parts[1];
        if (query == null || query.isEmpty()) {
            return null;
        }
        final Map<String, List<String>> query_pairs = new LinkedHashMap<String, List<String>>();
        final String[] pairs = query.split("&");
        try {
            for (String pair : pairs) {
                int idx = pair.indexOf("=");
                // A pair with no '=' or one starting with '=' (idx -1 or 0) uses the whole pair,
                // undecoded, as its key.
                final String key = idx > 0 ? URLDecoder.decode(pair.substring(0, idx), "UTF-8") : pair;
                if (!query_pairs.containsKey(key)) {
                    query_pairs.put(key, new LinkedList<String>());
                }

                // An empty value such as "f=" is stored as null.
                final String value = idx > 0 && pair.length() > idx + 1 ? URLDecoder.decode(pair.substring(idx + 1), "UTF-8") : null;
                query_pairs.get(key).add(value);
            }
            return query_pairs;
        } catch (Exception e) {
            Log.e(Tag, e.getMessage());
        }
        return null;
    }

    /**
     * Returns the first value of a repeated parameter, so "?f=3&f=5" yields "3". It returns null
     * for a missing URL, query or parameter.
     */
    private static String getParamFromUrl(String paramName, String deeplinkUrl) {
        if (deeplinkUrl == null || deeplinkUrl.isEmpty()) {
            Log.w(Tag, "Empty deeplink url!");
            return null;
        }
        Map<String, List<String>> params = splitQuery(deeplinkUrl);
        if (params == null)
            return null;
        List<String> value = params.get(paramName);
        if (value == null || value.size() == 0)
            return null;
        return value.get(0);
    }

    /**
     * OPEN_FROM_KEY and the OPENED_* codes are public for the code that builds launch intents; the
     * short keys below are the ones read from push payloads.
     */
    public static final String OPEN_FROM_KEY = "open_from_key";
    private static final String NOTIFICATION_LOGS_KEY = "notification_set";
    private static final String TYPE_ID_KEY = "typeid_key";
    private static final String SENDING_DATE_KEY = "d";
    private static final String GROUP_ID_KEY = "gi";
    private static final String CAMPAIGN_ID = "c";
    private static final String CAMPAIGN_RUN_ID = "cr";
    private static final String CAMPAIGN_REVISION_ID = "re";
    private static final String GROUP_LABEL = "ab";
    public static final int OPENED_FROM_NOTIFICATION = 1;
    public static final int OPENED_FROM_SUPPORT = 2;
    public static final int OPENED_UNPARSED = -1;
    private static final String RECEIVING_DATE_KEY = "ReceivingDate";
    private static final String PUSH_TYPE_ID_KEY = "t";
    private static final String DEEPLINK_SOURCE = "deeplinkSource";
    private static final String DEEPLINK_URL = "deeplink_notification_key";
    private static final String Tag = "TrackingHelper";

}
