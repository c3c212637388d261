/*
 * Robolectric tests that drive CustomCymezaActivity and the helpers acting on it through the
 * shared PluginTestCase base. launch starts the activity with a given intent, and each Unity
 * message is read back by method name. The tests cover launch reasons, deep links, Appboy
 * navigation and user data, and KayakoHelper's image picking, viewing and permissions. They also
 * cover the SoftKeyboardHelper window, the native keyboard top probe and ViberPlugin's detection
 * and connect link.
 */
package com.cymeza;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.appboy.Appboy;
import com.appboy.ui.actions.UriAction;
import com.cymeza.appboy.AppboyWrapper;
import com.cymeza.notifications.logs.NotificationTrackingHelper;
import com.cymeza.notifications.push.RegistrationIntentService;
import com.cymeza.viber.ViberPlugin;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ActivityJobsTest extends PluginTestCase {
    @Test
    public void startJoinsTheGameActivityToThePlugin() {
        // A launcher start: the activity must become UnityPlayer.currentActivity and start the
        // registration service from onCreate.
        ActivityController<CustomCymezaActivity> game = launch(new Intent(Intent.ACTION_MAIN));
        assertSame(game.get(), UnityPlayer.currentActivity);
        assertEquals(RegistrationIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(CustomApplication.isActivityVisible());
        // False because no pause has happened yet, matching mPaused's initial value.
        assertFalse(ViberPlugin.IsResumedFromActivity());
        assertEquals("a launcher start without extras keeps the fresh reason", NotificationTrackingHelper.OpenFromTray, NotificationTrackingHelper.GetOpenReason());
        // The "cli" extra alone turns the reason into OpenFromIcon. Without setIntent in
        // onNewIntent, the resume would still read the first intent.
        game.pause().newIntent(new Intent(Intent.ACTION_MAIN).putExtra("cli", 3)).resume();
        assertEquals(NotificationTrackingHelper.OpenFromIcon, NotificationTrackingHelper.GetOpenReason());
    }

    @Test
    public void openReasonFollowsEachLaunch() {
        // An "open_from_key" of 1 reads as OpenFromNotification, and 2 reads as OpenFromSupport.
        ActivityController<CustomCymezaActivity> game = launch(new Intent().putExtra("open_from_key", 1));
        assertEquals(NotificationTrackingHelper.OpenFromNotification, NotificationTrackingHelper.GetOpenReason());
        game.pause().newIntent(new Intent().putExtra("open_from_key", 2)).resume();
        assertEquals(NotificationTrackingHelper.OpenFromSupport, NotificationTrackingHelper.GetOpenReason());
        // A pause and resume with no new intent reads as OpenFromTray, although getIntent still
        // carries open_from_key 2. Because a pause came first, IsResumedFromActivity turns true.
        game.pause().resume();
        assertEquals(NotificationTrackingHelper.OpenFromTray, NotificationTrackingHelper.GetOpenReason());
        assertTrue(ViberPlugin.IsResumedFromActivity());
    }

    @Test
    public void deepLinkReachesUnityLaunchDataAndNavigator() throws Exception {
        // Init names the receiver object and method. The held link is sent only when
        // GetDeeplinkData asks for it.
        AppboyWrapper.Init("Links", "OnDeeplink");
        // The data and the "uri" extra carry the same URL here. cli 7 becomes the server id, both
        // as "s" in the Appboy payload and in LaunchData.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("military://base/1")).putExtra("uri", "military://base/1").putExtra("cli", 7));
        AppboyWrapper.GetDeeplinkData();
        JSONObject data = new JSONObject(messages("OnDeeplink").get(0));
        assertEquals("military://base/1", data.getString("u"));
        assertEquals(7, data.getInt("s"));
        assertEquals("military://base/1", DeviceInfo.GetInputUrl());
        JSONObject launchData = new JSONObject(DeviceInfo.LaunchData.toJsonStr());
        assertEquals(7, launchData.getInt("s"));
        assertEquals("military://base/1", launchData.getString("u"));

        // With no data, the "uri" extra is used, and the second launch replaces LaunchData.
        launch(new Intent().putExtra("uri", "stronghold://mail/inbox/77").putExtra("cli", 21));
        assertEquals("stronghold://mail/inbox/77", DeviceInfo.GetInputUrl());
        launchData = new JSONObject(DeviceInfo.LaunchData.toJsonStr());
        assertEquals(21, launchData.getInt("s"));
        assertEquals("stronghold://mail/inbox/77", launchData.getString("u"));

        // The registered navigator turns a URI action into an ACTION_VIEW start on the application
        // context.
        Appboy.getAppboyNavigator().gotoUri(app, new UriAction(Uri.parse("military://shop")));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("military://shop", opened.getDataString());

        // The user id and custom attributes reach the current Appboy user unchanged.
        AppboyWrapper.SetUser("player-1");
        AppboyWrapper.SetUserCustomAttribute("guild", "wolves");
        assertEquals("player-1", Appboy.getInstance(app).getCurrentUser().userId);
        assertEquals("wolves", Appboy.getInstance(app).getCurrentUser().customAttributes.get("guild"));
    }

    @Test
    public void deepLinkWithoutServerLeavesItOutAndNothingIsSentBeforeInit() throws Exception {
        // Before Init no receiver is known, so GetDeeplinkData sends nothing. After Init, the held
        // link goes out without "s", since no cli was given.
        launch(new Intent().putExtra("uri", "military://plain"));
        AppboyWrapper.GetDeeplinkData();
        assertTrue(UnityPlayer.messages.isEmpty());

        AppboyWrapper.Init("Links", "OnDeeplink");
        AppboyWrapper.GetDeeplinkData();
        assertFalse(new JSONObject(messages("OnDeeplink").get(0)).has("s"));
    }

    /** The gallery's part: a picked image's file path. */
    public static class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[]{"/sdcard/Pictures" + uri.getPath() + ".png"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void supportAttachesShowsAndAsksForImages() throws Exception {
        // Registers Gallery under the test.gallery authority, so the picked content URI resolves
        // to it.
        Robolectric.setupContentProvider(Gallery.class, "test.gallery");
        CustomCymezaActivity game = launch(new Intent()).get();
        KayakoHelper.KayakoInit("Support");
        // AttachImage starts an ACTION_PICK for result. The result below goes through
        // onActivityResult to KayakoHelper, which sends the resolved file path to Unity.
        KayakoHelper.AttachImage();
        ShadowActivity.IntentForResult pick = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(game).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.gallery/shot")));
        assertEquals("/sdcard/Pictures/shot.png", messages("AttachImage").get(0));

        // ShowImage must turn a file in the app's files directory into a content URI under the
        // app's file provider authority, not a file path.
        File image = new File(game.getFilesDir(), "shot.png");
        KayakoHelper.ShowImage(image.getPath());
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.cymeza.military.fileprovider/files/shot.png", view.getDataString());

        // Permissions start ungranted. The answer reaches Unity only through a callback registered
        // for the request's code.
        assertFalse(KayakoHelper.HasKayakoPermissons());
        KayakoHelper.RequestKayakoPermissions();
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(new JSONObject(messages("OnKayakoConfirmPermission").get(0)).getBoolean("granted"));
        // Answering the request grants nothing by itself; the shadow must grant the permissions
        // before HasKayakoPermissons reports true.
        shadowOf(game).grantPermissions(request.requestedPermissions);
        assertTrue(KayakoHelper.HasKayakoPermissons());
    }

    @Test
    public void supportIgnoresForeignCancelledAndEmptyAnswers() throws Exception {
        CustomCymezaActivity game = launch(new Intent()).get();
        KayakoHelper.KayakoInit("Support");
        Intent picked = new Intent().setData(Uri.parse("content://test.gallery/shot"));
        // KayakoHelper refuses a result with a foreign code and a cancelled result, even when data
        // is present. onActivityResult would then pass both to Unity's activity.
        assertFalse(KayakoHelper.kayakoProcessResult(7, Activity.RESULT_OK, picked));
        assertFalse(KayakoHelper.kayakoProcessResult(100500, Activity.RESULT_CANCELED, picked));
        // A null path starts no activity and sends nothing.
        KayakoHelper.ShowImage(null);
        assertNull(shadowOf(game).getNextStartedActivity());
        assertTrue(messages("AttachImage").isEmpty());

        // Empty and mixed answers are not a full grant.
        assertFalse(CustomCymezaActivity.GrantedAll(new int[0]));
        assertFalse(CustomCymezaActivity.GrantedAll(new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}));
        // A denial delivered under this code reaches Unity with granted false.
        game.onRequestPermissionsResult(60303, new String[]{"p"}, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(new JSONObject(messages("OnKayakoConfirmPermission").get(0)).getBoolean("granted"));
    }

    /**
     * The keyboard opens in its own window, so this reads WindowManagerGlobal's list of root views
     * through reflection instead of the activity's view tree.
     */
    private static List<ViewGroup> rootViews() throws Exception {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        List<ViewGroup> roots = new ArrayList<ViewGroup>();
        for (Object view : (List<?>) views.get(global.getMethod("getInstance").invoke(null))) {
            if (view instanceof ViewGroup) roots.add((ViewGroup) view);
        }
        return roots;
    }

    /**
     * The keyboard window is the root whose first child is an EditText; null means no keyboard
     * window is open.
     */
    private static ViewGroup keyboardWindow() throws Exception {
        for (ViewGroup root : rootViews()) {
            if (root.getChildCount() > 0 && root.getChildAt(0) instanceof EditText) return root;
        }
        return null;
    }

    /**
     * Buttons 1, 2 and 4 each get a text and a Unity method. Button 2 has a null text, which the
     * window later shows as "Button".
     */
    private static SoftKeyboardHelper keyboard(CustomCymezaActivity game) {
        SoftKeyboardHelper keyboard = new SoftKeyboardHelper(game);
        keyboard.SetReceiver("Kb");
        keyboard.SetButtonParams(1, "OK", "OnOk");
        keyboard.SetButtonParams(2, null, "OnCancel");
        keyboard.SetButtonParams(4, "Copy", "OnCopy");
        keyboard.SetCloseKeyboardCallback("OnClose");
        keyboard.SetScreenClickCallback("OnScreen");
        keyboard.SetStyle(1);
        return keyboard;
    }

    @Test
    public void softKeyboardWindowSendsTextThroughItsButtonsAndCloses() throws Exception {
        CustomCymezaActivity game = launch(new Intent()).get();
        SoftKeyboardHelper keyboard = keyboard(game);
        keyboard.SetOnSizeChangeCallback("OnSize");
        // Mask 1|4 shows buttons 1 and 4 after the input, so the window holds three children in
        // flag order.
        keyboard.Open("hello", 1 | 4, 2);
        ViewGroup window = keyboardWindow();
        assertEquals(3, window.getChildCount());
        assertEquals("OK", ((Button) window.getChildAt(1)).getText().toString());
        assertEquals("Copy", ((Button) window.getChildAt(2)).getText().toString());
        // The size arrives later, so it is awaited rather than read at once.
        assertTrue(Integer.parseInt(awaitMessage("OnSize")) >= 0);

        EditText input = (EditText) window.getChildAt(0);
        input.setSelection(0);
        // The caret is checked only after the looper runs; the end of "hello" is index 5.
        keyboard.SetCaretToEnd();
        idle();
        assertEquals(5, input.getSelectionStart());

        // Button 1 sends the current text to its method and closes the window.
        window.getChildAt(1).performClick();
        idle();
        assertEquals("hello", messages("OnOk").get(0));
        assertNull(keyboardWindow());

        keyboard.Open("bye", 2, 1);
        assertEquals("Button", ((Button) keyboardWindow().getChildAt(1)).getText().toString());
        ((EditText) keyboardWindow().getChildAt(0)).onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals("bye", messages("OnClose").get(0));
        assertNull(keyboardWindow());

        keyboard.Open("tap", 0, 1);
        long now = SystemClock.uptimeMillis();
        // A touch at (1, 1) on the window counts as a screen click: the text goes to OnScreen and
        // the window closes.
        keyboardWindow().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle();
        assertEquals("tap", messages("OnScreen").get(0));
        assertNull(keyboardWindow());

        keyboard.SetStyle(0);
        keyboard.Open("plain", 1, 1);
        assertEquals("an unknown style gives default buttons", "OK", ((Button) keyboardWindow().getChildAt(1)).getText().toString());
    }

    @Test
    public void softKeyboardHoldsItsLengthAndLineLimits() throws Exception {
        CustomCymezaActivity game = launch(new Intent()).get();
        SoftKeyboardHelper keyboard = keyboard(game);
        // With 6 characters and 2 lines, "a\nb\nc\nd" keeps its first line break and turns the
        // later ones into spaces, giving "a\nb c d". That is seven characters, which are cut to
        // "a\nb c ".
        keyboard.SetMaxLength(6);
        keyboard.SetMaxLines(2);
        keyboard.Open("", 0, 2);
        EditText input = (EditText) keyboardWindow().getChildAt(0);
        input.setText("a\nb\nc\nd");
        assertEquals("a\nb c ", input.getText().toString());

        // A negative line limit keeps a single line here, so "x\ny" becomes "x y".
        keyboard.SetMaxLines(-3);
        input.setText("x\ny");
        assertEquals("x y", input.getText().toString());
    }

    @Test
    public void nativeKeyboardSizeIsTheTopOfTheShownEditText() throws Exception {
        // The EditText sits 300 pixels below the content's top, which gives the probe a known
        // lower bound.
        ActivityController<CustomCymezaActivity> controller = launch(new Intent());
        FrameLayout content = new FrameLayout(controller.get());
        EditText input = new EditText(controller.get());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(200, 60);
        params.topMargin = 300;
        content.addView(input, params);
        controller.get().setContentView(content);
        idle();

        // The helper reports the shown EditText's top on screen as a string, and it arrives later.
        new AndroidNativeKeyboardHelper(controller.get()).TryGetKeybordSize("Kb", "OnKeyboardTop");
        String top = awaitMessage("OnKeyboardTop");
        int[] location = new int[2];
        input.getLocationOnScreen(location);
        assertEquals(Integer.toString(location[1]), top);
        // The check is >= rather than equality because the content itself may sit below the
        // screen's top.
        assertTrue(location[1] >= 300);
    }

    @Test
    public void viberIsFoundAndConnectsWithTheKeyHash() throws Exception {
        CustomCymezaActivity game = launch(new Intent()).get();
        // Reported unavailable until a package named com.viber.voip is installed.
        assertFalse(ViberPlugin.IsAvailable());
        PackageInfo viber = new PackageInfo();
        viber.packageName = "com.viber.voip";
        shadowOf(app.getPackageManager()).installPackage(viber);
        assertTrue(ViberPlugin.IsAvailable());

        // The expected identifier is the Base64 of the SHA-1 of the signature installed for the
        // app, computed here the same way Connect must compute it.
        Signature signature = new Signature("30820122");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{signature};
        ViberPlugin.Connect("app42", 3);
        String hash = java.util.Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(signature.toByteArray()));
        assertEquals("viber://auth/?app-id=app42&scope=3&identifier=" + hash, shadowOf(game).getNextStartedActivity().getDataString());
    }
}
