/*
 * Schedules and cancels local notifications through AlarmManager. Each one is a broadcast
 * PendingIntent aimed at LocalNotifier, with the notification id as its request code and the text
 * and options as extras. Initialization must store a context before Schedule, ScheduleMultiple or
 * Cancel run, since all three use it. ScheduleMultiple decodes a JSON batch and calls Schedule
 * once per entry.
 */
package com.cymeza.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cymeza.unity.UnityCallable;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager class.
 */
public final class NotificationsHelper {
    private static Context _appContext;
    public static final String TAG = "Notification";

    @UnityCallable
    public static void Initialization(Context ctx) {
        _appContext = ctx;
    }

    @UnityCallable
    public static void Schedule(int notificationId, boolean enableSound, String title, String text, int time, int typeId, int serverId) {
        Log.d(TAG, String.format("Scheduling:[title=%s, message=%s]", title, text));

        // The delay is in seconds from now: time = 3600 fires one hour later. Zero or a negative
        // value gives a time already past, which AlarmManager delivers at once.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, time);

        Intent alarmIntent = new Intent(_appContext, LocalNotifier.class);
        alarmIntent.putExtra("title_key", title);
        alarmIntent.putExtra("message_key", text);

        alarmIntent.putExtra("type_key", LocalNotifier.NotificationShowType);
        alarmIntent.putExtra("sound_key", enableSound);

        alarmIntent.putExtra("typeid_key", typeId);
        alarmIntent.putExtra("cli", serverId);

        // The id is the request code. Scheduling the same id again with FLAG_UPDATE_CURRENT reuses
        // the PendingIntent with the new extras, and set then replaces the earlier alarm instead
        // of adding a second one.
        PendingIntent sender = PendingIntent.getBroadcast(_appContext, notificationId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) _appContext.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
        Log.d(TAG, String.format("Scheduled id = ['%d']. type = ['%d']", notificationId, typeId));
    }

    @UnityCallable
    public static void ScheduleMultiple(String inputData) {
        Log.d(TAG, String.format("Scheduling multiple:[json=%s]", inputData));

        try {
            JSONArray array = new JSONArray(inputData);
            for (int i = 0; i < array.length(); i++) {
                JSONObject notificationInfo = array.getJSONObject(i);
                int id = notificationInfo.getInt("i");
                // Any nonzero "s" turns sound on;
                // {"i":5,"s":1,"t":"Hi","m":"Go","ds":60,"ti":2,"cli":0} becomes Schedule(5, true,
                // "Hi", "Go", 60, 2, 0).
                boolean enableSound = notificationInfo.getInt("s") != 0;
                String title = notificationInfo.getString("t");
                String text = notificationInfo.getString("m");
                int delay = notificationInfo.getInt("ds");
                int typeId = notificationInfo.getInt("ti");
                int serverId = notificationInfo.getInt("cli");

                Schedule(id, enableSound, title, text, delay, typeId, serverId);
            }
        } catch (JSONException ex) {
            // Bad JSON or a missing key ends the loop at that entry; entries scheduled before it
            // stay scheduled.
            Log.e(TAG, ex.getMessage());
        }
    }

    @UnityCallable
    public static void Cancel(int id) {
        Log.d(TAG, "Canceling starting ...");

        // PendingIntent matching ignores extras, so a bare intent to LocalNotifier with the same
        // request code finds the alarm made by Schedule. FLAG_NO_CREATE gives null when no such
        // alarm exists, and then the method only logs.
        PendingIntent sender = PendingIntent.getBroadcast(_appContext, id, new Intent(_appContext, LocalNotifier.class),
                PendingIntent.FLAG_NO_CREATE);
        if (sender != null) {
            AlarmManager alarmManager = (AlarmManager) _appContext.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(sender);
            sender.cancel();
        }

        Log.d(TAG, "Canceling ... OK");
    }
}
