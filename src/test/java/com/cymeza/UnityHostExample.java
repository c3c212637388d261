package com.cymeza;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.cymeza.notifications.NotificationsHelper;
import com.cymeza.pushnotifications.GcmNotificationHelper;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Android launches the game activity with a deep link, then this example makes a few
 * calls as Unity would and prints every message Unity gets and every notification posted. Run it
 * with {@code mvn test -Dtest=UnityHostExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        // The device has Google Play services installed, which grants the GCM receive permission.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).installPackage(playServices);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.google.android.c2dm.permission.RECEIVE");

        // Android's part: a deep link opens the game.
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("military://battle/42?f=1"));
        launch.putExtra("cli", 7);
        ActivityController<CustomCymezaActivity> controller = Robolectric.buildActivity(CustomCymezaActivity.class, launch).setup();
        System.out.println("Activity started: " + UnityPlayer.currentActivity.getClass().getName());

        // Unity's part.
        System.out.println("DeviceInfo.GetModelFullName() = " + DeviceInfo.GetModelFullName());
        System.out.println("DeviceInfo.GetInputUrl() = " + DeviceInfo.GetInputUrl());
        GcmNotificationHelper.Initialization("123456789012", "PushReceiver");
        NotificationsHelper.Initialization(UnityPlayer.currentActivity);
        NotificationsHelper.Schedule(5, true, "Military", "Your troops are ready", 60, 3, 7);

        // The player leaves the game; the alarm comes due and Android delivers it.
        controller.pause();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();

        long end = System.currentTimeMillis() + 5000;
        while (UnityPlayer.messages.size() < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();

        for (String[] message : UnityPlayer.messages) {
            System.out.println("Unity got " + message[0] + "." + message[1] + ": " + message[2]);
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            System.out.println("Notification posted: " + n.extras.getString(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getString(Notification.EXTRA_TEXT));
        }
    }
}
