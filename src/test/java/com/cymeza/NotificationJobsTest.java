/*
 * Robolectric tests for the notification paths. These are local alarms scheduled through
 * NotificationsHelper and delivered to LocalNotifier, push token registration, game, support and
 * rich pushes, the legacy push service, the rich image cache, and the log that
 * NotificationTrackingHelper returns as JSON. An in-process HTTP server supplies images and counts
 * requests per path, so a cache hit can be told from a download. Results produced on background
 * threads are awaited by polling with a time limit, and the main looper runs between polls.
 */
package com.cymeza;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.cymeza.notifications.LocalNotifier;
import com.cymeza.notifications.NotificationsHelper;
import com.cymeza.notifications.logs.NotificationData;
import com.cymeza.notifications.logs.NotificationTrackingHelper;
import com.cymeza.pushnotifications.GcmIntentService;
import com.cymeza.notifications.push.RegistrationIntentService;
import com.cymeza.pushnotifications.GcmNotificationHelper;
import com.cymeza.richNotifications.RichNotificationHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class NotificationJobsTest extends PluginTestCase {
    /**
     * The shadow records alarms instead of firing them; a test fires one by sending its
     * PendingIntent.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Waits for the log to hold count entries: a rich push is logged on its worker after it is posted. */
    private static JSONArray awaitLog(int count) throws Exception {
        // Polls every 20 ms for up to 5 s and runs the main looper each round. GetAllNotification
        // returns null while the log is empty, so null counts as not ready.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            String logs = NotificationTrackingHelper.GetAllNotification();
            if (logs != null && new JSONArray(logs).length() >= count) return new JSONArray(logs);
        }
        throw new AssertionError("the log holds no " + count + " entries");
    }

    /**
     * The newest entry is last, and each array element is itself a JSON string that is parsed a
     * second time.
     */
    private static JSONObject lastLogEntry() throws Exception {
        JSONArray logs = awaitLog(1);
        return new JSONObject(logs.getString(logs.length() - 1));
    }

    @Test
    public void scheduledAlarmLogsAndPostsNotificationThatOpensTheGame() throws Exception {
        ActivityController<CustomCymezaActivity> game = launch(new Intent());
        NotificationsHelper.Initialization(game.get());
        // Judging by the checks below, 60 is the delay in seconds, 3 the logged type id and 7 the
        // server id put on the tap as "cli". The first argument is the id that Cancel matches, and
        // true turns on sound.
        NotificationsHelper.Schedule(5, true, "Military", "Troops ready", 60, 3, 7);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // Checking for 59000 rather than 60000 allows a second between scheduling and this check.
        assertTrue(alarm.triggerAtTime >= System.currentTimeMillis() + 59000);

        // Pausing first takes the game out of the front. Otherwise the alarm is only logged as
        // InGame, as the next test shows.
        game.pause();
        alarm.operation.send();
        Notification posted = awaitNotifications(1).get(0);

        assertEquals("Troops ready", posted.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(posted.sound);
        JSONObject entry = lastLogEntry();
        assertTrue(entry.getBoolean("IsLocal"));
        assertEquals(3, entry.getInt("TypeId"));
        // A posted notification that nobody has tapped is logged with action NotEffective.
        assertEquals(NotificationData.NotEffective, entry.getInt("Action"));

        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(7, tap.getIntExtra("cli", 0));
        // Delivering the tap intent as a new intent makes the resume read OpenFromNotification.
        game.newIntent(tap).resume();
        assertEquals(NotificationTrackingHelper.OpenFromNotification, NotificationTrackingHelper.GetOpenReason());
    }

    @Test
    public void alarmWhileGameInFrontIsLoggedInGameAndNotPosted() throws Exception {
        launch(new Intent());
        NotificationsHelper.Initialization(app);
        // Zero delay and server -1. The game stays in front, so the alarm is logged but nothing is
        // posted.
        NotificationsHelper.Schedule(1, false, "t", "m", 0, 2, -1);
        alarms().getNextScheduledAlarm().operation.send();
        idle();

        assertTrue(notifications().isEmpty());
        assertEquals(NotificationData.InGame, lastLogEntry().getInt("Action"));
    }

    @Test
    public void scheduleMultipleSetsEachAlarmAndBadJsonSetsNone() throws Exception {
        NotificationsHelper.Initialization(app);
        // The first entry has "s" 0, which its alarm's intent carries as sound_key false.
        NotificationsHelper.ScheduleMultiple("[{\"i\":1,\"s\":0,\"t\":\"a\",\"m\":\"x\",\"ds\":10,\"ti\":1,\"cli\":2},"
                + "{\"i\":2,\"s\":1,\"t\":\"b\",\"m\":\"y\",\"ds\":20,\"ti\":1,\"cli\":2}]");
        assertEquals(2, alarms().getScheduledAlarms().size());
        Intent first = shadowOf(alarms().getScheduledAlarms().get(0).operation).getSavedIntent();
        assertFalse(first.getBooleanExtra("sound_key", true));

        // A truncated array fails to parse and schedules nothing, so the earlier two alarms
        // remain.
        NotificationsHelper.ScheduleMultiple("[{\"i\":3,\"m\":");
        assertEquals(2, alarms().getScheduledAlarms().size());
    }

    @Test
    public void cancelRemovesOnlyThatAlarmAndIgnoresUnknownIds() {
        NotificationsHelper.Initialization(app);
        NotificationsHelper.Schedule(1, true, "t", "one", 10, 1, -1);
        NotificationsHelper.Schedule(2, true, "t", "two", 10, 1, -1);
        // An unknown id leaves both alarms in place. Cancel(1) then removes only the alarm whose
        // intent carries "one".
        NotificationsHelper.Cancel(99);
        assertEquals(2, alarms().getScheduledAlarms().size());

        NotificationsHelper.Cancel(1);
        List<ShadowAlarmManager.ScheduledAlarm> left = alarms().getScheduledAlarms();
        assertEquals(1, left.size());
        assertEquals("two", shadowOf(left.get(0).operation).getSavedIntent().getStringExtra("message_key"));
    }

    @Test
    public void alarmWithoutMessagePostsNothingAndDismissClearsNotifications() throws Exception {
        launch(new Intent()).pause();
        // A show broadcast without a message posts nothing and writes no log entry, so
        // GetAllNotification stays null.
        app.sendBroadcast(new Intent(app, LocalNotifier.class).putExtra("type_key", LocalNotifier.NotificationShowType));
        idle();
        assertTrue(notifications().isEmpty());
        assertNull(NotificationTrackingHelper.GetAllNotification());

        deliverPush(bundle("message", "hello"));
        Notification posted = awaitNotifications(1).get(0);
        // Dismissing sends the clear type to LocalNotifier, after which the tray is empty.
        posted.deleteIntent.send();
        idle();
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void pushRegistrationSendsTokenOnceAndReusesStoredToken() throws Exception {
        // A token is fetched only once Play Services is present; without it nothing is sent, as
        // the next test shows.
        installPlayServices();
        launch(new Intent());
        GcmNotificationHelper.Initialization("123456789012", "Push");
        String token = awaitMessage("OnTokenReceivedCallback");
        // Here the token contains the sender id.
        assertTrue(token.contains("123456789012"));

        UnityPlayer.messages.clear();
        // A second Initialization with the same sender sends the stored token right away, with no
        // waiting.
        GcmNotificationHelper.Initialization("123456789012", "Push");
        assertEquals(token, messages("OnTokenReceivedCallback").get(0));
    }

    @Test
    public void blankSenderGivesEmptyTokenAndNoPlayServicesSendsNothing() throws Exception {
        launch(new Intent());
        GcmNotificationHelper.Initialization("123", "Push");
        idle();
        assertTrue(messages("OnTokenReceivedCallback").isEmpty());

        installPlayServices();
        // A blank sender id yields an empty token rather than no message.
        GcmNotificationHelper.Initialization(" ", "Push");
        assertEquals("", awaitMessage("OnTokenReceivedCallback"));
    }

    @Test
    public void registrationServiceStoresItsTokenWhereInitializationFindsIt() throws Exception {
        installPlayServices();
        launch(new Intent());
        // Runs the registration service directly, then polls for up to 5 s for the token it
        // stores.
        Robolectric.buildService(RegistrationIntentService.class, new Intent(app, RegistrationIntentService.class))
                .create().startCommand(0, 1);
        for (long end = System.currentTimeMillis() + 5000; GcmNotificationHelper.getRegistrationId(app).isEmpty()
                && System.currentTimeMillis() < end; ) Thread.sleep(20);
        String stored = GcmNotificationHelper.getRegistrationId(app);
        // The service registers with this sender id on its own, so an Initialization with the same
        // id finds and sends the stored token.
        assertTrue(stored.endsWith(":123456789012:GCM"));

        GcmNotificationHelper.Initialization("123456789012", "Push");
        assertEquals(stored, messages("OnTokenReceivedCallback").get(0));
    }

    @Test
    public void gamePushIsPostedAndLoggedWithItsCampaignOnce() throws Exception {
        launch(new Intent()).pause();
        // Going by the assertions: "sound" 0 gives a silent notification, "t" 12 the type id, "c"
        // and "cr" the campaign and run ids, "d" the sending date and "cli" the server id on the
        // tap.
        deliverPush(bundle("sound", "0", "t", "12", "message", "Attack!", "d", "2026-12-01", "c", "camp", "cr", "run", "cli", "7"));
        List<Notification> posted = awaitNotifications(1);
        // Running the looper again lets any further handler act, so the count below proves the
        // push was posted only once.
        idle();

        assertEquals(1, notifications().size());
        assertEquals("Attack!", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertNull(posted.get(0).sound);
        assertEquals(7, shadowOf(posted.get(0).contentIntent).getSavedIntent().getIntExtra("cli", 0));
        JSONObject entry = lastLogEntry();
        assertFalse(entry.getBoolean("IsLocal"));
        assertEquals(12, entry.getInt("TypeId"));
        assertEquals("camp", entry.getString("CampaignId"));
        assertEquals("run", entry.getString("RunId"));
        assertEquals("2026-12-01", entry.getString("SendingDate"));
        // The last notification date is the newest entry's ReceivingDate written as a decimal
        // string.
        assertEquals(String.valueOf(entry.getLong("ReceivingDate")), NotificationTrackingHelper.GetLastNotificationDate());

        deliverPush(bundle("sound", "0", "t", "rally", "message", "Rally!", "d", "2026-12-02"));
        awaitNotifications(2);
        // Both the notification and the second log entry are awaited, since logging can finish
        // after posting.
        awaitLog(2);
        assertEquals("a type that is no number is logged as -1", "2026-12-02", lastEntryWithType(-1).getString("SendingDate"));
    }

    @Test
    public void supportPushReachesUnityAndOpensWithSupportReason() throws Exception {
        ActivityController<CustomCymezaActivity> game = launch(new Intent());
        KayakoHelper.KayakoInit("Support");
        // A push with "ti" is a support answer. While the game is in front it is only forwarded to
        // Unity, with its ticket and type.
        deliverPush(bundle("ti", "1001", "message", "Answer", "sound", "1", "t", "4", "d", "x"));
        JSONObject answer = new JSONObject(awaitMessage("OnKayakoAnswerReceived"));
        assertEquals("1001", answer.getString("ticket"));
        assertEquals("4", answer.getString("type"));
        assertTrue("nothing is posted while the game is in front", notifications().isEmpty());

        game.pause();
        // Once the game is paused, the same kind of push is posted with sound, and "cli" 5 rides
        // on its tap.
        deliverPush(bundle("ti", "1002", "message", "Answer", "sound", "1", "t", "4", "d", "x", "cli", "5"));
        List<Notification> posted = awaitNotifications(1);
        idle();
        assertEquals("the game listener never saw the handled push", 1, notifications().size());
        assertNotNull(posted.get(0).sound);
        PendingIntent supportTap = posted.get(0).contentIntent;
        assertEquals(5, shadowOf(supportTap).getSavedIntent().getIntExtra("cli", 0));
        // A later rich push with its own deep link must not change the support tap, which the
        // resume still reads as OpenFromSupport.
        deliverPush(bundle("sound", "1", "t", "6", "message", "Offer", "d", "z", "rp_json", "{\"d\":\"military://offer?f=9\"}"));
        awaitNotifications(2);
        game.newIntent(shadowOf(supportTap).getSavedIntent()).resume();
        assertEquals("a rich push after it leaves its tap alone", NotificationTrackingHelper.OpenFromSupport, NotificationTrackingHelper.GetOpenReason());
    }

    @Test
    public void gamePushWithNonNumericCliFallsThroughToTheCatchAll() throws Exception {
        launch(new Intent()).pause();
        // A "cli" that is no number makes the game listener pass on the push. It is still posted
        // with server -1, and nothing is logged.
        deliverPush(bundle("sound", "1", "t", "3", "message", "m", "d", "x", "cli", "abc"));
        Notification posted = awaitNotifications(1).get(0);
        assertEquals(-1, shadowOf(posted.contentIntent).getSavedIntent().getIntExtra("cli", 0));
        assertNull("the game listener logged nothing", NotificationTrackingHelper.GetAllNotification());
    }

    @Test
    public void legacyServiceTriagesPushesAndOnlyLogsErrors() throws Exception {
        // No activity is launched yet, and the support push is still posted, with the support open
        // reason.
        Intent support = new Intent().putExtras(bundle("ti", "1001", "message", "Answer", "sound", "1", "t", "4", "cli", "5"));
        Robolectric.buildService(GcmIntentService.class, support).create().startCommand(0, 1);
        Intent supportTap = shadowOf(awaitNotifications(1).get(0).contentIntent).getSavedIntent();
        assertEquals("posted with no game activity", NotificationTrackingHelper.OPENED_FROM_SUPPORT, supportTap.getIntExtra("open_from_key", 0));
        assertEquals(5, supportTap.getIntExtra("cli", 0));

        launch(new Intent()).pause();
        // A send_error message posts nothing, so the two notifications counted below are the
        // support push and the legacy push.
        Intent error = new Intent().putExtra("message_type", "send_error").putExtra("message", "lost");
        Robolectric.buildService(GcmIntentService.class, error).create().startCommand(0, 2);
        Intent push = new Intent().putExtras(bundle("sound", "1", "t", "8", "message", "Legacy", "d", "y"));
        Robolectric.buildService(GcmIntentService.class, push).create().startCommand(0, 3);

        List<Notification> posted = awaitNotifications(2);
        // The short sleep and looper run give any stray third post time to appear before the
        // count.
        Thread.sleep(100);
        idle();
        assertEquals(2, notifications().size());
        assertEquals("Legacy", posted.get(1).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(8, lastLogEntry().getInt("TypeId"));

        // A non-numeric cli sent through the legacy service also ends up with server -1.
        Intent badCli = new Intent().putExtras(bundle("sound", "1", "t", "8", "message", "Other", "d", "y", "cli", "abc"));
        Robolectric.buildService(GcmIntentService.class, badCli).create().startCommand(0, 4);
        Notification other = awaitNotifications(3).get(2);
        assertEquals("the catch-all takes it", -1, shadowOf(other.contentIntent).getSavedIntent().getIntExtra("cli", 0));
    }

    /** Serves a small image at any path, counting the requests per path. */
    private static HttpServer imageServer(final Map<String, AtomicInteger> hits) throws Exception {
        // Port 0 takes any free port, which is read back later through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                hits.putIfAbsent(exchange.getRequestURI().getPath(), new AtomicInteger());
                // Counts every request. The first request for a path starting with /late gets a
                // 404 with no body, and later requests succeed, so a retried download can be seen.
                if (hits.get(exchange.getRequestURI().getPath()).incrementAndGet() == 1 && exchange.getRequestURI().getPath().startsWith("/late")) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                // The same small PNG answers every successful request, sent with its exact length.
                byte[] png = java.util.Base64.getDecoder().decode(
                        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, png.length);
                OutputStream body = exchange.getResponseBody();
                body.write(png);
                body.close();
            }
        });
        server.start();
        return server;
    }

    private static String richJson(String imageUrl) {
        // A rich payload with an image URL, a main deep link and three buttons, the middle one
        // with an empty name.
        return "{\"iu\":{\"u\":\"" + imageUrl + "\"},\"d\":\"military://base?f=4\","
                + "\"b\":[{\"n\":\"Open\",\"dl\":\"military://shop?f=5\"},{\"n\":\"\"},{\"n\":\"Later\",\"dl\":\"military://later\"}]}";
    }

    @Test
    public void richPushShowsPictureButtonsAndDeepLinks() throws Exception {
        Map<String, AtomicInteger> hits = new ConcurrentHashMap<String, AtomicInteger>();
        HttpServer server = imageServer(hits);
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            launch(new Intent()).pause();
            // Adds an "r" URL at the start of the object. The hit counts show it is fetched too,
            // exactly once.
            String json = richJson(base + "/sale.png").replaceFirst("\\{", "{\"r\":\"" + base + "/icon.png\",");
            deliverPush(bundle("sound", "1", "t", "6", "message", "Sale", "d", "z", "cli", "9", "rp_json", json));
            Notification posted = awaitNotifications(1).get(0);

            assertEquals(1, hits.get("/sale.png").get());
            assertEquals(1, hits.get("/icon.png").get());
            assertTrue(posted.extras.containsKey(Notification.EXTRA_PICTURE));
            assertEquals("Sale", posted.extras.getString(Notification.EXTRA_TEXT));
            // Three buttons give two actions because the one with an empty name is left out, so
            // "Later" comes second.
            assertEquals(2, posted.actions.length);
            assertEquals("Later", posted.actions[1].title.toString());
            assertEquals("notification 1's base, 100, + 10 + 1", 111, shadowOf(posted.actions[1].actionIntent).getRequestCode());
            Intent button = shadowOf(posted.actions[0].actionIntent).getSavedIntent();
            assertEquals("military://shop?f=5", button.getStringExtra("deeplink_notification_key"));
            // A button's tap carries its own link, the button as deep-link source and the push's
            // server id.
            assertEquals(NotificationData.DeeplinkSourceButton, button.getIntExtra("deeplinkSource", -1));
            assertEquals(9, button.getIntExtra("cli", 0));
            assertEquals(6, lastLogEntry().getInt("TypeId"));

            // With "d" true in the image object, the default image is shown and the URL is never
            // requested.
            deliverPush(bundle("sound", "1", "t", "6", "message", "Plain", "d", "z", "rp_json", "{\"iu\":{\"d\":true,\"u\":\"" + base + "/x.png\"},\"b\":[{\"n\":\"Go\",\"dl\":\"military://go\"}]}"));
            // Nothing serves this URL, so the image fails and the message is shown as big text
            // instead.
            deliverPush(bundle("sound", "1", "t", "6", "message", "Text", "d", "z", "rp_json", "{\"iu\":{\"u\":\"http://127.0.0.1:1/none.png\"}}"));
            List<Notification> all = awaitNotifications(3);
            assertNull("the default image wins over the URL", hits.get("/x.png"));
            assertTrue(all.get(1).extras.containsKey(Notification.EXTRA_PICTURE));
            assertEquals("a failed image falls back to big text", "Text", all.get(2).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
            // The newer pushes used other request codes, so the first notification's button keeps
            // its own link.
            assertEquals("a newer button leaves it alone", "military://shop?f=5", shadowOf(posted.actions[0].actionIntent).getSavedIntent().getStringExtra("deeplink_notification_key"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void imageCacheServesRepeatedUrlAndReplacesOldestForSixth() throws Exception {
        Map<String, AtomicInteger> hits = new ConcurrentHashMap<String, AtomicInteger>();
        HttpServer server = imageServer(hits);
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            launch(new Intent()).pause();
            // Turns caching on with room for five images.
            RichNotificationHelper.RichNotificationCaching(true, 5);
            for (int i = 1; i <= 6; i++) {
                deliverPush(bundle("sound", "1", "t", "1", "message", "m" + i, "d", "z", "rp_json", richJson(base + "/" + i + ".png")));
                awaitNotifications(i);
                // Giving the first five cached files ascending modification times makes image 1
                // the oldest when the sixth arrives.
                java.io.File cached = new java.io.File(app.getFilesDir(), "RichNotificationImage_" + i);
                if (i <= 5) assertTrue(cached.setLastModified(1000000L * i));
            }
            // 6.png and 2.png are shown again from the cache, so each is still downloaded only
            // once.
            deliverPush(bundle("sound", "1", "t", "1", "message", "again", "d", "z", "rp_json", richJson(base + "/6.png")));
            deliverPush(bundle("sound", "1", "t", "1", "message", "again", "d", "z", "rp_json", richJson(base + "/2.png")));
            awaitNotifications(8);
            assertEquals("a repeated URL is served from the cache", 1, hits.get("/6.png").get());
            assertEquals(1, hits.get("/2.png").get());

            // 1.png must be downloaded again because the sixth image replaced the file with the
            // oldest time.
            deliverPush(bundle("sound", "1", "t", "1", "message", "oldest", "d", "z", "rp_json", richJson(base + "/1.png")));
            awaitNotifications(9);
            assertEquals("the sixth URL replaced the oldest image", 2, hits.get("/1.png").get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void imageCacheDownloadsAFailedImageAgain() throws Exception {
        Map<String, AtomicInteger> hits = new ConcurrentHashMap<String, AtomicInteger>();
        HttpServer server = imageServer(hits);
        try {
            launch(new Intent()).pause();
            RichNotificationHelper.RichNotificationCaching(true, 5);
            String json = richJson("http://127.0.0.1:" + server.getAddress().getPort() + "/late.png");
            // The first /late.png request gets a 404, so that failure must not be cached. The
            // second push downloads the image again and shows it as a picture.
            for (int i = 1; i <= 2; i++) {
                deliverPush(bundle("sound", "1", "t", "1", "message", "m" + i, "d", "z", "rp_json", json));
                awaitNotifications(i);
            }
            assertEquals(2, hits.get("/late.png").get());
            assertTrue(notifications().get(1).extras.containsKey(Notification.EXTRA_PICTURE));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void notificationLogAnswersUnityAndTapMarksTheNewestEntry() throws Exception {
        ActivityController<CustomCymezaActivity> game = launch(new Intent());
        assertNull(NotificationTrackingHelper.GetAllNotification());
        game.pause();
        // The first "d" link carries f=3 and the second f=4; a tap logs the f value as TargetForm.
        deliverPush(bundle("sound", "1", "t", "1", "message", "old", "d", "first", "rp_json", "{\"d\":\"military://base?f=3\"}"));
        awaitLog(1);
        // Moving the clock a minute forward makes the second receiving date the newest.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 60000);
        deliverPush(bundle("sound", "1", "t", "2", "message", "new", "d", "second", "rp_json", "{\"d\":\"military://base?f=4\"}"));
        List<Notification> posted = awaitNotifications(2);
        assertEquals(2, awaitLog(2).length());
        assertEquals(String.valueOf(lastEntryWithType(2).getLong("ReceivingDate")), NotificationTrackingHelper.GetLastNotificationDate());
        assertEquals("the newer tap leaves the older's link", "military://base?f=3", shadowOf(posted.get(0).contentIntent).getSavedIntent().getStringExtra("deeplink_notification_key"));

        PendingIntent tap = posted.get(1).contentIntent;
        // Tapping the newer notification marks the newest entry with TargetForm 4 and the
        // notification as deep-link source.
        game.newIntent(shadowOf(tap).getSavedIntent()).resume();
        JSONObject newest = lastEntryWithType(2);
        assertEquals(4, newest.getInt("TargetForm"));
        assertEquals(NotificationData.DeeplinkSourceNotification, newest.getInt("Source"));

        // ChangeLastActionId sets the action of the newest entry, which also reads IsFailed true
        // here.
        NotificationTrackingHelper.ChangeLastActionId(NotificationData.OpenAfterNotificationClick);
        assertEquals(NotificationData.OpenAfterNotificationClick, lastEntryWithType(2).getInt("Action"));
        assertTrue(lastEntryWithType(2).getBoolean("IsFailed"));

        // RemoveLogs empties the log, and an empty log reads back as null.
        NotificationTrackingHelper.RemoveLogs();
        assertNull(NotificationTrackingHelper.GetAllNotification());
    }

    /**
     * Returns the first entry with the type; in each test that calls it, each type appears only
     * once.
     */
    private static JSONObject lastEntryWithType(int typeId) throws Exception {
        JSONArray logs = new JSONArray(NotificationTrackingHelper.GetAllNotification());
        for (int i = 0; i < logs.length(); i++) {
            JSONObject entry = new JSONObject(logs.getString(i));
            if (entry.getInt("TypeId") == typeId) return entry;
        }
        throw new AssertionError("no entry of type " + typeId);
    }

    @Test
    public void logEntryKeepsNoDeepLinkSourceThroughARoundTrip() throws Exception {
        NotificationData data = new NotificationData();
        data.TypeId = 4;
        // An entry written with no deep-link source reads back as DeeplinkSourceNone. The action
        // passed in, InGame, becomes the entry's action.
        NotificationData read = NotificationData.FromJson(new JSONObject(data.ToJson()), NotificationData.InGame, false);
        assertEquals(NotificationData.DeeplinkSourceNone, read.DeeplinkSource);
        assertEquals(NotificationData.InGame, read.Action);

        data.DeeplinkSource = NotificationData.DeeplinkSourceNotification;
        read = NotificationData.FromJson(new JSONObject(data.ToJson()), NotificationData.InGame, false);
        assertEquals(NotificationData.DeeplinkSourceNotification, read.DeeplinkSource);
    }
}
