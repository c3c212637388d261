/*
 * Static Unity-callable queries for locale, build, display, network and app details. Most answer
 * synchronously from Build constants or from system services reached through
 * UnityPlayer.currentActivity, so those need a current activity. Advertising info is fetched by a
 * background task and then delivered to a named Unity receiver. Install info is handed to
 * InstalTrackingReceiver. The static fields LaunchData, _receiverName and _userAgent carry state
 * between calls.
 */
package com.cymeza;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.crittercism.app.Crittercism;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.cymeza.InstallTracking.InstalTrackingReceiver;
import com.cymeza.unity.UnityCallable;
import com.cymeza.unity.UnityMessage;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInfo
{
  /**
   * GetInputUrl returns null while this is null.
   */
  public static LaunchData LaunchData;
  public static boolean mResumedFromActivity;
  public static final String TAG = "DeviceInfo";
  /**
   * Written by GetAdvertisingInfoAsync and read when the task finishes. If a second request comes
   * in before the first task finishes, the first result goes to the newer receiver.
   */
  private static String _receiverName;

  @UnityCallable
  public static String GetLocale()
  {
    return Locale.getDefault().toString();
  }

  @UnityCallable
  public static String GetOsVersion()
  {
    return Build.VERSION.RELEASE;
  }

  @UnityCallable
  public static String GetDevice()
  {
    return Build.DEVICE;
  }

  @UnityCallable
  public static String GetModelAndProduct()
  {
    return Build.MODEL + " (" + Build.PRODUCT + ")";
  }

  @UnityCallable
  public static String GetModelFullName()
  {
    final String manufacturer = android.os.Build.MANUFACTURER;
    final String model = android.os.Build.MODEL;

    // The prefix test is case-sensitive. Example: manufacturer "Acme" with model "Acme X1" gives
    // "Acme X1", and with model "X1" it also gives "Acme X1".
    if (model.startsWith(manufacturer))
      return model;

    return manufacturer + " " + model;
  }

  @UnityCallable
  public static String GetApiLevel()
  {
    return Integer.toString(Build.VERSION.SDK_INT);
  }

  @UnityCallable
  public static String GetIncrementalVersion()
  {
    return Build.VERSION.INCREMENTAL;
  }

  @UnityCallable
  public static String GetAndroidId()
  {
    return Settings.Secure.getString(UnityPlayer.currentActivity.getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
  }

  @UnityCallable
  public static String GetBundleName()
  {
    return UnityPlayer.currentActivity.getApplicationContext().getPackageName();
  }

  @UnityCallable
  public static String GetVersionCode()
  {
    // Returned unchanged if the package lookup throws, because the exception is swallowed.
    String versionCode = "??";
    try
    {
      PackageInfo pi = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(DeviceInfo.GetBundleName(), 0);
      versionCode = Integer.toString(pi.versionCode);
    }
    catch (Exception exc)
    {
    }
    return versionCode;
  }

  @UnityCallable
  public static int GetScreenHeight(){
    Display display = UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay();
    int height = 0;
    // From API 17 the real size covers the whole display, system bars included. Older releases
    // fall back to the display metrics, which can be smaller.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      Point realSize = new Point();
      display.getRealSize(realSize);
      height = realSize.y;
    } else {
      DisplayMetrics metrics = new DisplayMetrics();
      display.getMetrics(metrics);
      height = metrics.heightPixels;
    }
    return height;
  }

  @UnityCallable
  public static int GetScreenWidth(){
    Display display = UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay();
    int width = 0;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      Point realSize = new Point();
      display.getRealSize(realSize);
      width = realSize.x;

    } else {
      DisplayMetrics metrics = new DisplayMetrics();
      display.getMetrics(metrics);
      width = metrics.widthPixels;
    }
    return width;
  }

  /**
   * xdpi and ydpi are the physical pixels per inch along each axis, which can differ from the
   * density bucket.
   */
  @UnityCallable
  public static float GetXDPI(){
    DisplayMetrics metrics = new DisplayMetrics();
    Display display = UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay();
    display.getMetrics(metrics);
    return metrics.xdpi;
  }

  @UnityCallable
  public static float GetYDPI(){
    DisplayMetrics metrics = new DisplayMetrics();
    Display display = UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay();
    display.getMetrics(metrics);
    return metrics.ydpi;
  }

  @UnityCallable
  public static void GetAdvertisingInfoAsync(String receiverName)
  {
    _receiverName = receiverName;
    // The AsyncTask is created and executed from the UI thread.
    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        ReceiveAdvertiserIdInBackground();
      }
    });
  }

  @UnityCallable
  public static boolean GetNotificationStatus()
  {
    // From KitKat on, this calls AppOpsManager.checkOpNoThrow(OP_POST_NOTIFICATION, uid, package)
    // by reflection and reports true only for MODE_ALLOWED. Below KitKat, or when any reflective
    // step throws, it reports true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
      try {
        AppOpsManager appOpsManager = (AppOpsManager)UnityPlayer.currentActivity.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = UnityPlayer.currentActivity.getApplicationInfo();
        String pkg = UnityPlayer.currentActivity.getApplicationContext().getPackageName();
        Class [] paramTypes= new Class[3];

        paramTypes[0]= Integer.TYPE;
        paramTypes[1]= Integer.TYPE;
        paramTypes[2]= String.class;

        Class cls = AppOpsManager.class;

        Method method = cls.getMethod("checkOpNoThrow", paramTypes);

        Field field = cls.getDeclaredField("OP_POST_NOTIFICATION");

        // OP_POST_NOTIFICATION is static, so the object argument to get is ignored.
        int value=(Integer) field.get(Integer.class);

        Object[] params=new Object[3];
        params[0]=value;
        params[1]=appInfo.uid;
        params[2]=pkg;

        return  ((Integer) method.invoke(appOpsManager, params) == AppOpsManager.MODE_ALLOWED);
      } catch (Exception e) {
        // Suppose allowed
        return true;
      }

    return true;
  }

  @UnityCallable
  public static String GetInputUrl() {
    return LaunchData == null ? null : LaunchData.Url;
  }

  @UnityCallable
  public static String GetUserAgent() {
    // Below API 17, runOnUiThread runs the runnable at once when called from the UI thread, so the
    // fresh string is returned. From any other thread it runs later, so the return is the value
    // cached by an earlier call, which is null on the first call.
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {

      UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          WebView webView = new WebView(UnityPlayer.currentActivity.getApplicationContext());
          _userAgent =  webView.getSettings().getUserAgentString();
          webView.destroy();
        }
      });
      return _userAgent;
    } else {
      return WebSettings.getDefaultUserAgent(UnityPlayer.currentActivity.getApplicationContext());
    }
  }

  /**
   * Cache that the pre-API-17 path of GetUserAgent fills.
   */
  private static String _userAgent;

  private static void ReceiveAdvertiserIdInBackground()
  {
    new AsyncTask<Void, Void, String>()
    {
      @Override
      protected String doInBackground(Void... voids)
      {
        String result = null;
        Log.i(TAG, "Getting Advertising id");

        Context context = UnityPlayer.currentActivity.getApplicationContext();
        AdvertisingIdClient.Info adInfo = null;
        try
        {
          // If fetching the advertising info throws, the exception is logged and null is returned,
          // and onPostExecute turns that into an empty string.
          adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (Exception e)
        {
          Crittercism.logHandledException(e);
          return result;
        }

        final String id = adInfo.getId();
        final boolean isLAT = adInfo.isLimitAdTrackingEnabled();
        Log.e(TAG, "Got Android Advertising Id" + id);
        try
        {
          // Produces, for example, {"Id":"<id>","isLAT":"1"} when limit ad tracking is on, and "0"
          // when it is off.
          JSONObject json = new JSONObject();
          json.put("Id", id.toString());
          json.put("isLAT", isLAT ? "1" : "0");
          result = json.toString();
        } catch (JSONException e)
        {
          Log.e(TAG, "Error during return result");
          Crittercism.logHandledException(e);
        }
        return result;
      }

      @Override
      protected void onPostExecute(String dto)
      {
        // Nothing is sent when no receiver name was given. Otherwise the fixed method
        // OnAdvertisingInfoReceived gets the JSON, or "" when there is no result.
        if (_receiverName != null && !_receiverName.isEmpty())
          new UnityMessage(_receiverName, "OnAdvertisingInfoReceived").sendString(dto == null ? "" : dto);
      }
    }.execute(null, null, null);
  }

  @UnityCallable
  public static void RequestInstallInfo(String receiverName)
  {
    InstalTrackingReceiver.RequestInstallInfo(receiverName);
  }

  @UnityCallable
  public static int GetNetworkState(){
    ConnectivityManager conMgr = (ConnectivityManager) UnityPlayer.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

    // Returns 0 only when an active network exists but is not connected. It returns -1 both when
    // there is no active network and when the network is connected.
    if (activeNetwork != null && !activeNetwork.isConnected())
      return 0;

    return -1;
  }
}
