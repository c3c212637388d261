/*
 * Builds and posts rich notifications one at a time on background threads. Send drops the data
 * when notifications are switched off. Otherwise it queues the data and starts a worker if none is
 * running. Each worker polls one item, fills a fresh Notification.Builder through the style,
 * action, text and tap steps, posts the notification, and then starts a new worker for the next
 * item. The chain stops when a worker finds the queue empty and clears mThread. Image downloads
 * for the style and the large icon run on these worker threads, not the caller's.
 */
package com.cymeza.richNotifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import com.cymeza.CustomCymezaActivity;
import com.cymeza.notifications.LocalNotifier;
import com.cymeza.notifications.NotificationSender;
import com.cymeza.notifications.logs.NotificationData;
import com.cymeza.notifications.logs.NotificationTrackingHelper;

import java.util.ArrayDeque;

public class RichNotificationSender implements Runnable {
    private static final String Tag = "RichNotificationSender";
    private static final int ButtonClickBase = 10;
    private static final int OpenId = 1;
    private static final int DeleteId = 2;
    // Each notification's request codes start at its id times this, so no tap shares a
    // PendingIntent, and with it the extras, with another notification's tap.
    private static final int RequestCodesPerId = 100;
    public static final String DeepLinkKey = "deeplink_notification_key";
    public static final String DeeplinkSource = "deeplinkSource";

    /**
     * Touched by callers of Send and by worker threads, so every access goes through mSyncObject.
     */
    private static ArrayDeque<RichNotificationData> mQueue = new ArrayDeque<RichNotificationData>();
    /**
     * Non-null while a worker chain is active. Send starts a new worker only when this is null.
     */
    private static volatile Thread mThread;

    private static final Object mSyncObject = new Object();

    /**
     * Each worker is a new instance, so these fields hold the state of the single notification
     * that worker builds.
     */
    private Context mContext;
    private StyleBuilder mStyleBuilder;
    private Notification.Builder mBuilder;
    private RichNotificationData mCurrentData;
    private int mNotificationId;

    private RichNotificationSender(Context context) {
        mContext = context;
        mStyleBuilder = new StyleBuilder();
    }

    public static void Send(Context context, RichNotificationData data) {
            if (!RichNotificationHelper.IsNotificationEnabled(context)) {
                return;
            }

            // The worker clears mThread under the same lock when it finds the queue empty, so
            // an item added here is never left without a worker.
            synchronized (mSyncObject) {
                AddNotificationData(data);

                if (mThread == null) {
                    StartNext(context);
                }
            }
    }

    /**
     * Each call makes a new thread and a new instance, so every queued item gets its own builder
     * and fields.
     */
    private static void StartNext(Context context) {
        mThread = new Thread(new RichNotificationSender(context));
        mThread.start();
    }

    private static void AddNotificationData(RichNotificationData data) {
        // Java monitors are re-entrant, so calling this while already holding mSyncObject, as Send
        // and run do, does not block.
        synchronized (mSyncObject) {
            mQueue.add(data);
        }
    }

    private static RichNotificationData GetNotificationData() {
        synchronized (mSyncObject) {
            return mQueue.poll();
        }
    }

    @Override
    public void run() {
        try {
            synchronized (mSyncObject) {
                mCurrentData = GetNotificationData();
                if (mCurrentData == null) {
                    Log.i(Tag, "Stop rich notifications thread");
                    mThread = null;
                    return;
                }
            }

            Log.i(Tag, "Notification starting ...");
            // The id is both the notify id and the base for request codes. For example, id 7 gives
            // the open code 701 and button codes 710, 711 and 712.
            mNotificationId = NotificationSender.GetNotificationId(mContext);

            mBuilder = new Notification.Builder(mContext);

            // Each step writes into mBuilder, which send() builds last. setStyle and
            // setTextAndIcons may download images, so these steps can block this worker for a
            // while.
            setStyle();
            setActions();
            setTextAndIcons();
            setInteraction();

            send();
        } catch (Exception e) {
            Log.e(Tag, e.getMessage());
        }

        // Runs after both success and failure, so a failed item does not stall the queue. The next
        // worker ends the chain if nothing is left.
        StartNext(mContext);
    }

    private void setStyle() {
        final Notification.Style style = mStyleBuilder.createStyle(mContext, mCurrentData);
        mBuilder.setStyle(style);
    }

    private void setActions() {
        if (mCurrentData.Buttons == null || mCurrentData.Buttons.size() == 0) {
            return;
        }

        // Too many buttons for android
        if (mCurrentData.Buttons.size() > 3) {
            Log.e(Tag, "Too many buttons");
        }

        // Every button in the list gets an action, and only null entries or null labels are
        // skipped. Each action opens the activity with that button's deep link, the button source
        // tag and the server id.
        for (int i = 0; i < mCurrentData.Buttons.size(); ++i) {
            final RichNotificationData.ButtonData button = mCurrentData.Buttons.get(i);
            if (button != null && button.Text != null) {
                Intent intent = new Intent(mContext, CustomCymezaActivity.class);
                intent.putExtra("open_from_key", NotificationTrackingHelper.OPENED_FROM_NOTIFICATION);
                intent.putExtra(DeepLinkKey, button.Action);
                intent.putExtra(DeeplinkSource, NotificationData.DeeplinkSourceButton);
                intent.putExtra("cli", mCurrentData.ServerId);
                // Request code 10 + i past this notification's base keeps each button's
                // PendingIntent apart from the others and from the open (1) and delete (2) codes.
                PendingIntent openIntent = PendingIntent.getActivity(mContext, mNotificationId * RequestCodesPerId + ButtonClickBase + i, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.addAction(RichNotificationHelper.GetButtonIconByType(button.IconId), button.Text, openIntent);
            }
        }
    }

    private void setTextAndIcons() {
        Resources resources =  mContext.getResources();

        // getIdentifier returns 0 when a resource name is not in the app package.
        int smallIconId = resources.getIdentifier("ic_notifications_small", "drawable", mContext.getPackageName());
        int iconId = resources.getIdentifier("ic_notifications", "drawable", mContext.getPackageName());
        int notificationTitleId = resources.getIdentifier("notification_title", "string", mContext.getPackageName());

        Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(), iconId);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        if (mCurrentData.IconUrl != null && !mCurrentData.IconUrl.isEmpty()) {
            // forceLoad is true, so the large icon is always downloaded and never cached. If the
            // download fails, the packaged ic_notifications bitmap stays.
            Bitmap iconBitmap = RichNotificationHelper.loadImageFromUrlOrCached(mContext, mCurrentData.IconUrl, true);
            if (iconBitmap != null) {
                icon = iconBitmap;
            }
        }

        mBuilder.setLargeIcon(icon);
        mBuilder.setSmallIcon(smallIconId);
        mBuilder.setContentTitle( mContext.getString(notificationTitleId) );
        mBuilder.setTicker(mCurrentData.Message);
        mBuilder.setContentText(mCurrentData.Message);
        if (mCurrentData.EnableSound) {
            mBuilder.setSound(alarmSound);
        }
    }

    private void setInteraction() {
        Intent openIntent = new Intent(mContext, CustomCymezaActivity.class);
        openIntent.putExtra("open_from_key", NotificationTrackingHelper.OPENED_FROM_NOTIFICATION);

        // Without a click action, tapping opens the activity with only the open marker and the
        // server id, and no deep-link extras.
        if (mCurrentData.NotificationClickAction != null) {
            openIntent.putExtra(DeepLinkKey, mCurrentData.NotificationClickAction);
            openIntent.putExtra(DeeplinkSource, NotificationData.DeeplinkSourceNotification);
        }

        openIntent.putExtra("cli", mCurrentData.ServerId);

        PendingIntent pOpenIntent = PendingIntent.getActivity(mContext, mNotificationId * RequestCodesPerId + OpenId, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent deleteIntent = new Intent(mContext, LocalNotifier.class);
        deleteIntent.putExtra("type_key", DeleteId);
        // Dismissal sends a broadcast to LocalNotifier with type_key 2. Its request code is the
        // fixed DeleteId, so all notifications share one delete PendingIntent, whose extras are
        // the same for every notification.
        PendingIntent pDeleteIntent = PendingIntent.getBroadcast(mContext, DeleteId, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(pOpenIntent);
        mBuilder.setDeleteIntent(pDeleteIntent);
        // Auto-cancel removes the notification as soon as its content intent fires.
        mBuilder.setAutoCancel(true);
    }

    private void send() {
        NotificationManager manager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting with an id that is already shown replaces that notification.
        manager.notify(mNotificationId, mBuilder.build());

        // Tracking is logged only when the raw push bundle was attached to the data.
        if (mCurrentData.RawData != null) {
            NotificationTrackingHelper.LogPushNotification(mContext, mCurrentData.RawData);
        }

        Log.i(Tag, "Sent notification");
    }
}
