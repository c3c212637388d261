/*
 * Drives the plugin's service-facing static APIs against test doubles: device info, network state,
 * advertising and install data, two Google Analytics helpers, Firebase events and remote config,
 * crash triggers, and two billing classes. Each test launches the game activity first and then
 * checks one of three things: the texts sent to Unity, the hits and events recorded in static
 * lists on the doubles, or the order of calls on a billing listener. The base class resets the
 * plugin's state before each test. The @After method clears the doubles' shared lists and the paid
 * flag afterwards.
 */
package com.cymeza;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.android.vending.billing.GooglePlayBilling;
import com.android.vending.billing.GooglePlayBillingListener;
import com.android.vending.billing.IabHelper;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.crittercism.unity.Tests;
import com.cymeza.analytics.AnalyticsHelper;
import com.cymeza.analytics.FirebaseHelper;
import com.cymeza.analytics.GoogleAnalyticsHelper;
import com.cymeza.crashAnalytics.CrashTests;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ServiceJobsTest extends PluginTestCase {
    @After
    public void resetServices() {
        // These lists are static and live across tests. Without clearing them, the exact counts
        // below, such as six hits, would also include earlier tests' hits.
        Tracker.HITS.clear();
        FirebaseAnalytics.EVENTS.clear();
        FirebaseRemoteConfig.SERVER.clear();
        IabHelper.setPaidForTest(false);
    }

    @Test
    public void deviceInfoAnswersFromTheDevice() {
        // Each getter is checked against the Build fields and the display metrics of the launched
        // activity. The bundle name and version code are fixed values of the test app.
        CustomCymezaActivity game = launch(new Intent()).get();
        DisplayMetrics metrics = game.getResources().getDisplayMetrics();
        assertEquals(Locale.getDefault().toString(), DeviceInfo.GetLocale());
        assertEquals(Build.VERSION.RELEASE, DeviceInfo.GetOsVersion());
        assertEquals(Build.DEVICE, DeviceInfo.GetDevice());
        assertEquals(Build.MODEL + " (" + Build.PRODUCT + ")", DeviceInfo.GetModelAndProduct());
        assertEquals(Integer.toString(Build.VERSION.SDK_INT), DeviceInfo.GetApiLevel());
        assertEquals(Build.VERSION.INCREMENTAL, DeviceInfo.GetIncrementalVersion());
        assertEquals("com.cymeza.military", DeviceInfo.GetBundleName());
        assertEquals("1", DeviceInfo.GetVersionCode());
        assertEquals(metrics.widthPixels, DeviceInfo.GetScreenWidth());
        assertEquals(metrics.heightPixels, DeviceInfo.GetScreenHeight());
        assertEquals(metrics.xdpi, DeviceInfo.GetXDPI(), 0.01);
        assertEquals(metrics.ydpi, DeviceInfo.GetYDPI(), 0.01);
        assertTrue(DeviceInfo.GetNotificationStatus());
        assertEquals(android.provider.Settings.Secure.getString(app.getContentResolver(), "android_id"), DeviceInfo.GetAndroidId());
        assertNotNull(DeviceInfo.GetUserAgent());
    }

    @Test
    public void networkStateIsZeroOnlyForANetworkThatIsNotConnected() {
        launch(new Intent());
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected Wi-Fi network gives 0, a connected one gives -1, and no active network
        // also gives -1. So 0 means only "an active network that is not connected".
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals(0, DeviceInfo.GetNetworkState());
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(-1, DeviceInfo.GetNetworkState());
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(-1, DeviceInfo.GetNetworkState());
    }

    @Test
    public void advertisingInfoReachesUnityAndIsEmptyWithoutPlayServices() throws Exception {
        launch(new Intent());
        // The answer arrives asynchronously, so the test waits for it. With no Play services
        // package installed, the text is empty.
        DeviceInfo.GetAdvertisingInfoAsync("Ads");
        assertEquals("", awaitMessage("OnAdvertisingInfoReceived"));

        // Without this clear, the earlier empty answer would already be in the list and
        // awaitMessage would return it at once.
        UnityPlayer.messages.clear();
        installPlayServices();
        DeviceInfo.GetAdvertisingInfoAsync("Ads");
        // With Play services installed, the answer is JSON holding a non-empty Id and isLAT "0".
        JSONObject info = new JSONObject(awaitMessage("OnAdvertisingInfoReceived"));
        assertFalse(info.getString("Id").isEmpty());
        assertEquals("0", info.getString("isLAT"));
    }

    @Test
    public void installReferrerReachesUnityOnceTheStoreSentIt() {
        launch(new Intent());
        // The answer is read without waiting, so RequestInstallInfo must reply synchronously.
        // Before any referrer broadcast, the reply is an empty string.
        DeviceInfo.RequestInstallInfo("Install");
        assertEquals("", messages("OnInstallInfoReceived").get(0));

        // The broadcast is aimed at the app's own package, and idle() delivers it before the
        // second request. Messages accumulate, so the second reply is at index 1.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=store&utm_campaign=winter"));
        idle();
        DeviceInfo.RequestInstallInfo("Install");
        assertEquals("utm_source=store&utm_campaign=winter", messages("OnInstallInfoReceived").get(1));
    }

    @Test
    public void bothAnalyticsHelpersSendScreensEventsAndCampaigns() {
        launch(new Intent());
        // Each helper sends three hits in call order: indexes 0 to 2 come from AnalyticsHelper and
        // 3 to 5 from GoogleAnalyticsHelper. Hit 1 carries value 3 with no label because the label
        // is empty. Hit 2 is a "data" hit whose null source is sent as "". Hit 5 sends its null
        // campaign name as "".
        AnalyticsHelper.Init("UA-1", 30, true, 50f, true, "app.id", "Military", "1.0");
        AnalyticsHelper.LogScreen("Map");
        AnalyticsHelper.LogEvent("battle", "win", "", 3);
        AnalyticsHelper.ReportCampaign("mail", "winter", null, "kw", "cc");
        GoogleAnalyticsHelper.Init("UA-2", 30, false, 100f, false, "app.id", "Military", "1.0");
        GoogleAnalyticsHelper.LogScreen("Castle");
        GoogleAnalyticsHelper.LogEvent("shop", "buy", "gold", 5);
        GoogleAnalyticsHelper.ReportCampaign("push", null, "cpc", "k", "c");

        List<Map<String, String>> hits = Tracker.HITS;
        assertEquals(6, hits.size());
        assertEquals("screenview", hits.get(0).get("&t"));
        assertEquals("Map", hits.get(0).get("&cd"));
        assertEquals("UA-1", hits.get(0).get("&tid"));
        assertEquals("win", hits.get(1).get("&ea"));
        assertEquals("3", hits.get(1).get("&ev"));
        assertFalse("an empty label is left out", hits.get(1).containsKey("&el"));
        assertEquals("data", hits.get(2).get("&t"));
        assertEquals("", hits.get(2).get("&cm"));
        assertEquals("winter", hits.get(2).get("&cn"));
        assertEquals("CampaignScreenName", hits.get(2).get("&cd"));
        assertEquals("UA-2", hits.get(3).get("&tid"));
        assertEquals("gold", hits.get(4).get("&el"));
        assertEquals("event", hits.get(4).get("&t"));
        assertEquals("", hits.get(5).get("&cn"));
        assertEquals("push", hits.get(5).get("&cs"));
    }

    @Test
    public void analyticsCallsBeforeInitSendNothing() {
        // The base class reset isInited on both Analytics helpers and cleared the Firebase
        // instance, so none is initialised. Calls made before Init must record nothing and must
        // not set the user id.
        launch(new Intent());
        AnalyticsHelper.LogScreen("Map");
        AnalyticsHelper.LogEvent("a", "b", "c", 1);
        AnalyticsHelper.ReportCampaign("a", "b", "c", "d", "e");
        GoogleAnalyticsHelper.LogScreen("Map");
        GoogleAnalyticsHelper.LogEvent("a", "b", "c", 1);
        GoogleAnalyticsHelper.ReportCampaign("a", "b", "c", "d", "e");
        FirebaseHelper.LogScreenFirebase("Map");
        FirebaseHelper.LevelUp(2);
        FirebaseHelper.SetUserIdFirebase("nobody");
        assertTrue(Tracker.HITS.isEmpty());
        assertTrue(FirebaseAnalytics.EVENTS.isEmpty());
        assertNotEquals("nobody", FirebaseAnalytics.userId);
    }

    /**
     * Checks the event name at that index and returns its parameters. A null parameter bundle
     * becomes an empty one, so checking an event with no parameters does not throw.
     */
    private static Bundle event(int index, String name) {
        Map.Entry<String, Bundle> event = FirebaseAnalytics.EVENTS.get(index);
        assertEquals(name, event.getKey());
        return event.getValue() == null ? new Bundle() : event.getValue();
    }

    @Test
    public void firebaseLogsEachEventWithItsParameters() {
        launch(new Intent());
        FirebaseHelper.Init("Firebase");
        FirebaseHelper.LogScreenFirebase("Map");
        FirebaseHelper.LogEventFirebase("battle", "win", "big", 4);
        FirebaseHelper.ReportCampaignFirebase("mail", "winter", "email", "kw", "cc");
        FirebaseHelper.SetUserIdFirebase("player-9");
        FirebaseHelper.ReportVirtualCurrency("shop", 12.5, 77);
        FirebaseHelper.LevelUp(12);
        // 3000000000 is above the int maximum of 2147483647, so the assertion checks that group_id
        // keeps the full long value.
        FirebaseHelper.TrackJoinGroup(3000000000L);
        FirebaseHelper.TrackTutorialComplete();
        FirebaseHelper.TrackQuestState(31);

        // SetUserIdFirebase sets a property instead of logging an event, so the eight events take
        // indexes 0 to 7 in call order and the currency event is index 3. Its currency name
        // "crystal" is not passed in, so it comes from the helper itself.
        assertEquals("Map", event(0, "screen_view").getString("screen_name"));
        assertEquals(4, event(1, "win").getLong("value"));
        assertEquals("battle", event(1, "win").getString("category"));
        assertEquals("winter", event(2, "notification_campaign").getString("campaign"));
        assertEquals("player-9", FirebaseAnalytics.userId);
        assertEquals(12.5, event(3, "spend_virtual_currency").getDouble("value"), 0);
        assertEquals("crystal", event(3, "spend_virtual_currency").getString("virtual_currency_name"));
        assertEquals("12", event(4, "level_up").getString("level"));
        assertEquals("3000000000", event(5, "join_group").getString("group_id"));
        event(6, "tutorial_complete");
        assertEquals("31", event(7, "quest_completed").getString("prototype_id"));
    }

    @Test
    public void remoteConfigSendsTheServersParameters() throws Exception {
        launch(new Intent());
        FirebaseHelper.Init("Firebase");
        // The server sets only param1 and param9. The JSON sent to Unity still has nine keys, and
        // a parameter the server did not set, such as param5, comes back as "".
        FirebaseRemoteConfig.SERVER.put("param1", "spring");
        FirebaseRemoteConfig.SERVER.put("param9", "42");
        FirebaseHelper.TryGetFirebaseRemoteConfig();
        JSONObject config = new JSONObject(awaitMessage("OnFirebaseConfigReceivedCallback"));
        assertEquals(9, config.length());
        assertEquals("spring", config.getString("param1"));
        assertEquals("42", config.getString("param9"));
        assertEquals("", config.getString("param5"));
    }

    private static Throwable uncaughtIn(Runnable start) throws InterruptedException {
        // Swaps in a default handler that records the first uncaught error and opens the latch. It
        // then runs start and waits up to 5 s for some thread to die. The previous handler is
        // restored in finally, so a failed assertion does not leave the swap in place.
        final AtomicReference<Throwable> caught = new AtomicReference<Throwable>();
        final CountDownLatch done = new CountDownLatch(1);
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                caught.set(error);
                done.countDown();
            }
        });
        try {
            start.run();
            assertTrue("no thread crashed", done.await(5, TimeUnit.SECONDS));
            return caught.get();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void crashTestsRaiseTheirNamedFailures() throws Exception {
        // These triggers throw on the calling thread. FivaChainExc's exception has a chain of four
        // causes below it.
        try { CrashTests.IndexOutOfBounds(); fail(); } catch (ArrayIndexOutOfBoundsException expected) { }
        try { CrashTests.StackOverflow(); fail(); } catch (StackOverflowError expected) { }
        try { CrashTests.RuntimeException(); fail(); } catch (RuntimeException e) { assertEquals("Test Runtime Exception", e.getMessage()); }
        try {
            CrashTests.FivaChainExc();
            fail();
        } catch (RuntimeException e) {
            int causes = 0;
            for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) causes++;
            assertEquals(4, causes);
        }
        // These two fail on another thread, so they are caught only through the default handler.
        assertTrue(uncaughtIn(new Runnable() { public void run() { CrashTests.MakeJavaCrash(); } }) instanceof NullPointerException);
        assertTrue(uncaughtIn(new Runnable() { public void run() { CrashTests.AsyncTask(); } }) instanceof RuntimeException);
    }

    @Test
    public void crittercismTestsReportHandledExceptionsAndCrashAThread() throws Exception {
        // Both handled exceptions are logged under the "Crittercism" tag in call order, while
        // MakeJavaCrash kills a thread with a NullPointerException.
        Tests.MakeJavaException();
        Tests.MakeJavaNullRef();
        List<ShadowLog.LogItem> reports = ShadowLog.getLogsForTag("Crittercism");
        assertEquals(2, reports.size());
        assertTrue(reports.get(0).throwable instanceof ArrayIndexOutOfBoundsException);
        assertTrue(reports.get(1).throwable instanceof NullPointerException);
        assertTrue(uncaughtIn(new Runnable() { public void run() { Tests.MakeJavaCrash(); } }) instanceof NullPointerException);
    }

    /** Unity's proxy for the billing listener. */
    private static class BillingCalls implements GooglePlayBillingListener {
        /**
         * Records each callback as text in call order. The text includes the inventory's purchase
         * count, the SKU, or the failure code of a failed consume.
         */
        final List<String> calls = new ArrayList<String>();
        public void onBillingInitSuccess() { calls.add("initSuccess"); }
        public void onBillingInitFailed(int response, String message) { calls.add("initFailed"); }
        public void onInventoryLoadSuccess(Inventory inventory) { calls.add("inventory " + inventory.getAllPurchases().size()); }
        public void onInventoryLoadFailed(int response, String message) { calls.add("inventoryFailed"); }
        public void onPurchaseSuccess(Purchase purchase) { calls.add("purchased " + purchase.getSku()); }
        public void onPurchaseFailed(int response, String message) { calls.add("purchaseFailed"); }
        public void onConsumeSuccess(Purchase purchase) { calls.add("consumed " + purchase.getSku()); }
        public void onConsumeFailed(int response, String message) { calls.add("consumeFailed " + response); }
    }

    @Test
    public void billingInitsLoadsRefusesUnpaidAndConsumesPaid() {
        CustomCymezaActivity game = launch(new Intent()).get();
        BillingCalls unity = new BillingCalls();
        // The constructor starts setup, and idle() delivers initSuccess. Purchases fail until
        // setPaidForTest(true). After the paid purchase and its consume succeed, a second consume
        // of the same SKU fails with -1000.
        GooglePlayBilling billing = new GooglePlayBilling(game, unity);
        idle();
        billing.LoadInventory(new String[]{"gold"});
        idle();
        billing.PurchaseItem("gold", "device", "account");
        IabHelper.setPaidForTest(true);
        billing.PurchaseItem("gold", "device", "account");
        billing.ConsumeItem("gold");
        idle();
        billing.ConsumeItem("gold");
        assertEquals(Arrays.asList("initSuccess", "inventory 0", "purchaseFailed", "purchased gold",
                "consumed gold", "consumeFailed -1000"), unity.calls);
    }

    @Test
    public void otherBillingClassBuysSubscriptionsAndIsSilentAfterDestroy() {
        CustomCymezaActivity game = launch(new Intent()).get();
        BillingCalls unity = new BillingCalls();
        // The class of the same name in android.vending.billing is tested here. An unpaid
        // subscription fails, and a paid one succeeds and then shows in the inventory as one
        // purchase. A consume of an unowned SKU fails with -1000. The inventory load made just
        // before Destroy adds nothing to the list.
        android.vending.billing.GooglePlayBilling billing = new android.vending.billing.GooglePlayBilling(game, unity);
        idle();
        billing.PurchaseSubscription("vip", "device", "account", new String[0]);
        IabHelper.setPaidForTest(true);
        billing.PurchaseSubscription("vip", "device", "account", new String[]{"old"});
        billing.LoadInventory(new String[]{"vip"});
        idle();
        billing.ConsumeItem("none");
        billing.LoadInventory(new String[]{"vip"});
        billing.Destroy();
        idle();
        assertEquals(Arrays.asList("initSuccess", "purchaseFailed", "purchased vip", "inventory 1",
                "consumeFailed -1000"), unity.calls);
    }
}
