/*
 * Robolectric base for the plugin tests. Before each test it waits for any rich notification
 * sender thread to end, then clears the Unity message list and resets static fields in several
 * helpers by reflection, so no test sees another's state. Subclasses launch the game activity,
 * deliver GCM pushes as a broadcast followed by the service it started, and poll Unity messages or
 * posted notifications. Pending main-thread work runs only when idle() is called, so every helper
 * that waits idles the main looper on each pass.
 */
package com.cymeza;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.cymeza.analytics.AnalyticsHelper;
import com.cymeza.analytics.FirebaseHelper;
import com.cymeza.analytics.GoogleAnalyticsHelper;
import com.cymeza.appboy.AppboyWrapper;
import com.cymeza.notifications.logs.NotificationTrackingHelper;
import com.cymeza.notifications.push.PushNotificationListenerService;
import com.cymeza.richNotifications.RichNotificationSender;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts each test as on a fresh start: no messages to Unity, the game not in front, no open
 * reason, launch data, saved link or receivers, and no rich notification still being posted.
 * Holds the steps that Android and Unity take in the tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestCase {
    protected Application app;

    @Before
    public void resetHost() throws Exception {
        // Polls every 20 ms for up to 5 s while the static mThread field is non-null, so a sender
        // thread left by the previous test cannot post into this one. After 5 s it moves on
        // without failing.
        Field worker = RichNotificationSender.class.getDeclaredField("mThread");
        worker.setAccessible(true);
        for (long end = System.currentTimeMillis() + 5000; worker.get(null) != null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        // Taken after the wait, because SetActivityVisible below needs the application context.
        app = RuntimeEnvironment.getApplication();
        UnityPlayer.messages.clear();
        UnityPlayer.currentActivity = null;
        NotificationTrackingHelper.SetActivityVisible(app, false);
        setStatic(CustomApplication.class, "sActivityVisible", false);
        setStatic(NotificationTrackingHelper.class, "mOpenReason", NotificationTrackingHelper.OpenFromTray);
        setStatic(NotificationTrackingHelper.class, "mIsOpenFromIntent", false);
        DeviceInfo.LaunchData = null;
        // Any name here that is not a declared static field makes setStatic throw an
        // AssertionError, which fails every test in the subclass.
        for (String field : new String[]{"ReceiverName", "ReceiverMethod", "DeeplinkData"}) {
            setStatic(AppboyWrapper.class, field, null);
        }
        setStatic(KayakoHelper.class, "mKayakoReceiverName", null);
        setStatic(DeviceInfo.class, "_receiverName", null);
        setStatic(FirebaseHelper.class, "_receiverName", null);
        setStatic(FirebaseHelper.class, "mFirebaseAnalytics", null);
        setStatic(AnalyticsHelper.class, "isInited", false);
        setStatic(GoogleAnalyticsHelper.class, "isInited", false);
    }

    /**
     * setup() takes the activity through its create-to-resume lifecycle with the given intent.
     */
    protected static ActivityController<CustomCymezaActivity> launch(Intent intent) {
        return Robolectric.buildActivity(CustomCymezaActivity.class, intent).setup();
    }

    /** The device gets Google Play services, which grants the GCM receive permission. */
    protected void installPlayServices() {
        // Installing the package lets lookups by package name find Play services, which the
        // advertising-info test relies on.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.RECEIVE");
    }

    /** A push as GCM delivers it: the broadcast, then the service that GcmReceiver started. */
    protected void deliverPush(Bundle extras) {
        // Idling runs the receiver on the main looper. The services it starts are only recorded by
        // the shadow, not run, so the loop looks for the one aimed at
        // PushNotificationListenerService. The recorded list is cleared so a later call cannot
        // find this intent again, and the service is then built with that intent and given one
        // start command.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(extras));
        idle();
        ComponentName listener = new ComponentName(app, PushNotificationListenerService.class);
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            if (listener.equals(started.getComponent())) {
                shadowOf(app).clearStartedServices();
                Robolectric.buildService(PushNotificationListenerService.class, started).create().startCommand(0, 1);
                idle();
                return;
            }
        }
        // Reached when the broadcast started no service for the listener component.
        fail("GcmReceiver started no push listener service");
    }

    /**
     * Takes alternating keys and values; for example bundle("a", "1", "b", "2") holds two strings.
     * An odd count throws ArrayIndexOutOfBoundsException when it reads the missing value.
     */
    protected static Bundle bundle(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return bundle;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each entry is a String[] holding the method at index 1 and the text at index 2. The loop
     * holds the list's lock while it reads.
     */
    protected static List<String> messages(String method) {
        List<String> texts = new ArrayList<String>();
        synchronized (UnityPlayer.messages) {
            for (String[] message : UnityPlayer.messages) {
                if (message[1].equals(method)) texts.add(message[2]);
            }
        }
        return texts;
    }

    /** Waits for background work that answers on the main thread. */
    protected static String awaitMessage(String method) throws InterruptedException {
        // Returns the newest text for the method, so earlier answers in the list are skipped. If
        // none arrives within 5 s it throws an AssertionError.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            List<String> texts = messages(method);
            if (!texts.isEmpty()) return texts.get(texts.size() - 1);
        }
        throw new AssertionError("Unity got no " + method);
    }

    protected List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Returns as soon as at least count notifications are posted, so extra notifications also
     * pass.
     */
    protected List<Notification> awaitNotifications(int count) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (notifications().size() >= count) return notifications();
        }
        throw new AssertionError("posted " + notifications().size() + " notifications, not " + count);
    }

    /**
     * Only static fields are supported, since the receiver is null. Any reflection failure becomes
     * an AssertionError and fails the test.
     */
    protected static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
