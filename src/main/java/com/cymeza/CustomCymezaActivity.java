/*
 * Routes the game activity's lifecycle into the plug-in. Each launch intent, at creation and on
 * every new intent, goes through the tracking helper, the Appboy navigator and a URL lookup that
 * fills DeviceInfo.LaunchData. Resume and pause flip the visibility flags in
 * NotificationTrackingHelper and CustomApplication, and resume also records whether a pause came
 * before it. Permission answers go to callbacks kept in a static map keyed by request code.
 * Activity results go to KayakoHelper first.
 */
package com.cymeza;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;

import com.cymeza.activitycallbacks.RequestPermissionCallback;
import com.cymeza.appboy.CustomAppboyNavigator;
import com.cymeza.notifications.logs.NotificationTrackingHelper;
import com.cymeza.notifications.push.RegistrationIntentService;
import com.cymeza.richNotifications.RichNotificationSender;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity: the launcher's start and the target of every notification tap. It hands
 * each launch intent, resume, pause, activity result and permission answer to the plug-in's parts.
 */
public class CustomCymezaActivity extends UnityPlayerActivity {
    /**
     * Shared by every instance and by callers on any thread, so each access locks the map itself.
     * A callback stays registered after it runs, and registering the same code again replaces the
     * older callback.
     */
    private static final SparseArray<RequestPermissionCallback> sPermissionCallbacks = new SparseArray<RequestPermissionCallback>();

    /**
     * Starts false, so the first resume of this instance reports no return from the background.
     * Once set it is never cleared, so every later resume reports true.
     */
    private boolean mPaused = false;

    public static void addPermissionRequestCallback(int requestCode, RequestPermissionCallback callback) {
        synchronized (sPermissionCallbacks) {
            sPermissionCallbacks.put(requestCode, callback);
        }
    }

    /**
     * Runtime permission dialogs exist only from API 23 (M); below that, permissions are granted
     * at install.
     */
    public static boolean canShowPermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * A null or empty array counts as not granted, which is what a cancelled request delivers. For
     * example, {GRANTED, DENIED} returns false at the second entry.
     */
    public static boolean GrantedAll(int[] grantResults) {
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Handles the intent that created the activity; any later intent arrives through
        // onNewIntent.
        processIntent(getIntent());
        startService(new Intent(this, RegistrationIntentService.class));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this intent, which onResume hands to SetLaunchReason.
        // Without it, the resume would still see the first launch intent.
        setIntent(intent);
        processIntent(intent);
    }

    private void processIntent(Intent intent) {
        NotificationTrackingHelper.OnOpenFromIntent();
        NotificationTrackingHelper.CheckDeeplinkOpen(intent);
        CustomAppboyNavigator.SendDeeplinkData(intent);

        String url = intent.getDataString();
        if (url == null) {
            url = intent.getStringExtra(RichNotificationSender.DeepLinkKey);
        }
        if (url == null) {
            url = intent.getStringExtra("uri");
        }
        if (url != null) {
            DeviceInfo.LaunchData = new LaunchData(intent.getIntExtra("cli", LaunchData.ServerNone), url);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        NotificationTrackingHelper.SetLaunchReason(getIntent());
        NotificationTrackingHelper.SetActivityVisible(this, true);
        CustomApplication.setActivityVisible(true);
        // False on the first resume, and true on any resume after a pause of this instance.
        DeviceInfo.mResumedFromActivity = mPaused;
        // Reapplies the immersive full-screen flags each time the activity comes back to the
        // front.
        updateSystemUI();
    }

    @Override
    protected void onPause() {
        super.onPause();
        NotificationTrackingHelper.SetActivityVisible(this, false);
        CustomApplication.setActivityVisible(false);
        mPaused = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // KayakoHelper sees each result first. Only a result it reports as not its own reaches
        // Unity's activity.
        if (!KayakoHelper.kayakoProcessResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        RequestPermissionCallback callback;
        // Only the lookup is done under the lock; the callback runs outside it. An answer for a
        // code with no callback is dropped.
        synchronized (sPermissionCallbacks) {
            callback = sPermissionCallbacks.get(requestCode);
        }
        if (callback != null) {
            callback.Call(permissions, grantResults);
        }
    }

    public void updateSystemUI() {
        // The LAYOUT flags keep the content laid out at full size while the bars come and go.
        // IMMERSIVE_STICKY lets a swipe show the bars briefly without leaving full screen.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
