/*
 * Registers the device with Google Cloud Messaging, reports the token to a Unity object, and
 * offers bundle helpers to the push handlers. Initialization stores the app context, sender id and
 * receiver name, then checks Google Play Services. It reuses the token cached in private shared
 * preferences, or registers on a background task that caches a new token when none is stored or it
 * was saved under another versionCode. Cached and new tokens both reach the receiver's
 * OnTokenReceivedCallback through OnTokenReceived.
 */
package com.cymeza.pushnotifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.crittercism.app.Crittercism;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.cymeza.unity.UnityCallable;
import com.cymeza.unity.UnityMessage;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class GcmNotificationHelper {
    private static final String Tag = "GgmNotificationHelper";

    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String SHARED_PREFERENCES_NAME = "GcmNotificationHelper";
    /**
     * This static state is set by Initialization and read by the background task and the
     * callbacks. A null or empty _receiverName silences both Unity callbacks.
     */
    private static Context _appContext;
    private static GoogleCloudMessaging gcm;
    private static String _senderId;
    private static String _receiverName;

    /**
     * Public methods. Don't remove!
     */

    @UnityCallable
    public static void Initialization(String senderId, String receiverName) {
        Log.i(Tag, "Started GcmNotificationHelper");
        try {
            _appContext = UnityPlayer.currentActivity.getApplicationContext();
            _senderId = senderId;
            _receiverName = receiverName;

            // Without Play Services nothing registers and Unity gets no token.
            if (!checkPlayServices()) {
                Log.i(Tag, "No valid Google Play Services APK found.");
            } else {
                gcm = GoogleCloudMessaging.getInstance(_appContext);
                String regid = getRegistrationId(_appContext);
                Log.i(Tag, "regid - " + regid);
                if (regid.isEmpty()) {

                    // AsyncTask's threading rules call for creating and executing it on the UI
                    // thread; onPostExecute later runs there too.
                    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            registerInBackground();
                        }
                    });
                } else {
                    OnTokenReceived(regid);
                }
            }
        } catch (ExceptionInInitializerError ex) {
            // Only ExceptionInInitializerError is caught here; it is logged as a handled exception
            // instead of reaching the caller.
            Crittercism.logHandledException(ex);
        }
    }

    private static boolean checkPlayServices() {
        boolean ret = true;
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(_appContext);
        if (resultCode != ConnectionResult.SUCCESS) {
            ret = false;
            Log.e(Tag, "Error code :" + resultCode);
        }
        return ret;
    }

    public static String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGcmPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(Tag, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        // A stored id with no stored version reads as Integer.MIN_VALUE and counts as stale. After
        // an update from versionCode 3 to 4, the saved 3 no longer matches, so "" is returned and
        // Initialization registers again.
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(Tag, "App version changed.");
            return "";
        }
        return registrationId;
    }

    private static SharedPreferences getGcmPreferences(Context context) {
        // The registration ID is persisted in shared preferences.
        return context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private static void registerInBackground() {
        // Registration runs only below Android M or when the RECEIVE permission is granted.
        // Otherwise the method returns without registering and without calling back.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || _appContext.checkSelfPermission("com.google.android.c2dm.permission.RECEIVE") == PackageManager.PERMISSION_GRANTED) {

            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    String regid = "";
                    try {
                        if (gcm == null) {
                            gcm = GoogleCloudMessaging.getInstance(_appContext);
                        }
                        // register blocks on the network, which is why it runs in doInBackground.
                        // On IOException regid stays "" and nothing is cached, so onPostExecute
                        // sends "" and the next Initialization tries again.
                        regid = gcm.register(_senderId);

                        // Persist the regID - no need to register again.
                        storeRegistrationId(_appContext, regid);
                        Log.i(Tag, "Device registered, registration ID=" + regid);
                    } catch (IOException ex) {
                        Log.e(Tag, "Error :" + ex.getMessage());
                    }
                    return regid;
                }

                @Override
                protected void onPostExecute(String regid) {
                    OnTokenReceived(regid);
                }
            }.execute(null, null, null);
        }
    }

    public static void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGcmPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(Tag, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // The id and the versionCode are written together with a synchronous commit.
        // getRegistrationId therefore sees the pair as soon as this returns and accepts the id
        // until versionCode changes.
        editor.commit();
    }

    private static void OnTokenReceived(String token) {
        if (_receiverName == null || _receiverName.isEmpty())
            return;
        UnityMessage msg = new UnityMessage(_receiverName, "OnTokenReceivedCallback");
        // A null token is sent as "", so Unity always receives a string.
        msg.sendString(token == null ? "" : token);
    }

    public static void OnLoadNotifications() {
        Log.i(Tag, "Received new messages");
        if (_receiverName == null || _receiverName.isEmpty())
            return;

        UnityMessage msg = new UnityMessage(_receiverName, "OnMessagesLoadedCallback");
        msg.send();
    }

    /**
     * Common help methods.
     **/

    public static boolean ContainsStringKey(Bundle data, String key) {
        if (data != null && data.containsKey(key)) {
            String value = data.getString(key);
            // getString gives null for a missing key or a non-String extra, so only a non-blank
            // string counts: " 5" passes, while "   " and an int extra do not.
            return value != null && !value.trim().isEmpty();
        }
        return false;
    }

    /**
     * Push values arrive as strings. A missing or non-numeric value gives defaultValue.
     */
    public static int GetStringKeyAsInt(Bundle data, String key, int defaultValue) {
        try {
            // parseInt does not trim: "7" gives 7, while " 7" or "7.0" give defaultValue.
            return Integer.parseInt(data.getString(key, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
