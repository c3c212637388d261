/*
 * Picks the expanded layout for a notification. That is a big picture from a packaged drawable or
 * a downloaded image, or otherwise big text of the message. createStyle stores the data in mData,
 * and the private helpers read that field, so they are only valid during a createStyle call. Each
 * image path falls back to BigTextStyle when no picture can be produced.
 */
package com.cymeza.richNotifications;

import android.app.Notification;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

class StyleBuilder {
    private static final String Tag = "StyleBuilder";
    private RichNotificationData mData;

    Notification.Style createStyle(Context context, RichNotificationData data) {
        mData = data;
        // Null data gives a null style, which RichNotificationSender passes straight to setStyle.
        if (data == null) {
            return null;
        }

        Notification.Style style;
        if (imageDataExists()) {
            // UseDefault wins over a URL: when both are set, the packaged image is used.
            style = mData.ImageData.UseDefault ? createDefaultImageStyle(context) : createUrlImageStyle(context);
        } else {
            style = new Notification.BigTextStyle().bigText(mData.Message);
        }

        return style;
    }

    private Notification.Style createDefaultImageStyle(Context context) {
        final Notification.Style style;
        try {
            Resources resources = context.getResources();
            // An exception while looking up or decoding the packaged drawable is caught below and
            // falls back to text.
            int imageId = resources.getIdentifier("default_notification_image", "drawable", context.getPackageName());
            final Bitmap image = BitmapFactory.decodeResource(context.getResources(), imageId);
            style = new Notification.BigPictureStyle()
                    .bigPicture(image)
                    .setSummaryText(mData.Message);
        } catch (Exception e) {
            Log.e(Tag, e.getMessage());
            return new Notification.BigTextStyle().bigText(mData.Message);
        }
        return style;
    }

    private Notification.Style createUrlImageStyle(Context context) {
        // ForceLoad skips the cache. A null bitmap from a failed load falls back to text.
        final Bitmap image = RichNotificationHelper.loadImageFromUrlOrCached(context, mData.ImageData.ImageUrl, mData.ImageData.ForceLoad);
        if (image == null) {
            return new Notification.BigTextStyle().bigText(mData.Message);
        }
        return new Notification.BigPictureStyle()
                .bigPicture(image)
                .setSummaryText(mData.Message);
    }

    private boolean imageDataExists() {
        // ImageData with UseDefault false and no URL counts as absent, so the result is
        // BigTextStyle.
        return mData.ImageData != null && (mData.ImageData.UseDefault || mData.ImageData.ImageUrl != null);
    }
}
