/*
 * Loads notification images from the network or from a small on-device cache, and reads the
 * notification and caching switches kept in the activity's shared preferences.
 * loadImageFromUrlOrCached is the entry point. It stores its context in the static mContext that
 * every private cache helper reads, so those helpers depend on it having run first. Each cache
 * slot is a preference key RichNotificationImage_1 to _5 that maps to an image URL, plus a file of
 * the same name holding the bitmap. ImageExist finds or reserves a slot, and SaveToCache writes
 * the file.
 */
package com.cymeza.richNotifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.cymeza.CustomCymezaActivity;
import com.cymeza.unity.UnityCallable;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class RichNotificationHelper {
    private static final String ImageTag = "RichNotificationImage_";
    private static final String Tag = "RichNotificationHelper";
    /**
     * Overwritten by each loadImageFromUrlOrCached call and read by every cache helper below.
     */
    private static Context mContext;
    private static final int mImageMaxCount = 5;
    private static final String CacheNotificationKey = "cache_notification_tag";

    @UnityCallable
    public static void RichNotificationCaching(boolean needCaching, int imageMaxCount) {
        // Stores needCaching under CacheNotificationKey in the same preferences file that
        // GetCachePreference reads.
        SetCachePreference(needCaching);
    }

    /**
     * Returns null when the bundle is null, has no "rp_json" string, or holds JSON that fails to
     * parse.
     */
    public static RichNotificationData TryParse(Bundle bundle) {
        RichNotificationData data = null;
        if (bundle != null) {
            final String jsonData = bundle.getString("rp_json");
            if (jsonData != null) {
                data = RichNotificationData.parse(jsonData);
            }
        }

        return data;
    }

    public static boolean IsNotificationEnabled(Context context) {
        SharedPreferences shPrefs = context.getSharedPreferences(CustomCymezaActivity.class.getSimpleName(), Context.MODE_PRIVATE);

        // Defaults to true, so notifications show until something stores false under
        // show_notification_tag.
        return shPrefs.getBoolean("show_notification_tag", true);
    }

    public static int GetButtonIconByType(int type) {
        return 0;
    }

    /**
     * Three paths. With forceLoad the image is always downloaded and the cache is never touched.
     * With caching off it is also just downloaded. With caching on, a hit decodes the stored file
     * and a miss downloads and then saves. Returns null when the chosen load fails.
     */
    protected static Bitmap loadImageFromUrlOrCached(Context context, String imageURL, boolean forceLoad) {
        mContext = context;
        final Bitmap result;
        if (forceLoad) {
            result = loadBitmapFromUrl(imageURL);
        } else {
            if (GetCachePreference()) {
                String imageCachePath = ImageExist(imageURL);
                if (imageCachePath != null) {
                    result = loadBitmapFromDevice(imageCachePath);
                } else {
                    result = loadBitmapFromUrl(imageURL);
                    // Reached only on a cache miss. The downloaded bitmap goes into the slot
                    // ImageExist just reserved, or into a file GetOldestImage picks; a failed
                    // download frees that slot.
                    SaveToCache(result, imageURL);
                }
            } else {
                result = loadBitmapFromUrl(imageURL);
            }
        }

        return result;
    }

    // Load bitmap file. Will not cache.
    private static Bitmap loadBitmapFromDevice(String name) {
        Bitmap imap = null;
        try
        {
            Log.i(Tag, "Start loading image from device. ImageName " + name);
            // Slot keys double as file names in getFilesDir(), so the key returned by ImageExist
            // opens the file SaveToCache wrote. decodeFile gives null for a missing or undecodable
            // file.
            imap = BitmapFactory.decodeFile(mContext.getFilesDir() + "/" + name);
        }
        catch (Exception e) {
            Log.e(Tag, e.getMessage());
        }

        return imap;
    }

    // Load bitmap file. Will not cache.
    private static Bitmap loadBitmapFromUrl(String path) {
        Bitmap imap = null;
        Log.i(Tag, "Start loading image from URL : " + path);
        try
        {
            URL url = new URL(path);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            // getInputStream throws on an HTTP error status. That error, like any other I/O
            // failure, is caught below, and the method returns null.
            InputStream input = connection.getInputStream();
            imap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
        }
        catch (Exception e) {
            Log.e(Tag, e.getMessage());
        }

        return imap;
    }

    // Check is image in cache
    private static String ImageExist(String imageURL) {
        // Scans slots 1 to 5 in order and stops at the first slot that is empty or holds imageURL.
        // A match returns its key. An empty slot is claimed for imageURL and null is returned, so
        // the caller downloads. If all five slots hold other URLs, it returns null and claims
        // nothing.
        String imageCachePath = null;
        SharedPreferences shPrefs = mContext.getSharedPreferences(CustomCymezaActivity.class.getSimpleName(), Context.MODE_PRIVATE);

        for (int i = 1; i <= mImageMaxCount; i++) {
            String result = shPrefs.getString(ImageTag + i, null);
            if (result == null) {
                // The write uses apply(), so the reservation is already visible in memory to the
                // SaveToCache lookup that follows.
                CreateSharedPreferenceString(ImageTag + i, imageURL);
                break;
            } else if (result.equals(imageURL)) {
                imageCachePath = ImageTag + i;
                break;
            }
        }

        return imageCachePath;
    }

    // Save bitmap to cache
    private static void SaveToCache(Bitmap imap, String imageURL) {
        // Ends with imageURL mapped to a slot and its JPEG written there. The slot is either the
        // one ImageExist reserved or, when all five were taken, the slot of the oldest cached
        // file.
        String saveFileName = null;
        SharedPreferences shPrefs = mContext.getSharedPreferences(CustomCymezaActivity.class.getSimpleName(), Context.MODE_PRIVATE);

        // Check does it need replacing
        for (int i = 1; i <= mImageMaxCount; i++) {
            if (shPrefs.getString(ImageTag + i, "").equals(imageURL)) {
                saveFileName = ImageTag + i;
                break;
            }
        }

        // A failed download writes no file and frees the slot ImageExist reserved for this URL,
        // so a later load downloads it again.
        if (imap == null) {
            if (saveFileName != null) CreateSharedPreferenceString(saveFileName, null);
            return;
        }

        // Replacing
        if (saveFileName == null) {
           // Example: slots 1 to 5 all hold other URLs, and RichNotificationImage_3 has the oldest
           // lastModified. Slot 3's preference is set to imageURL, and the new JPEG overwrites
           // that file. If no cache file exists yet, nothing is saved.
           saveFileName = GetOldestImage();
           if (saveFileName != null) CreateSharedPreferenceString(saveFileName, imageURL);
        }

        if (saveFileName != null) {
            try
            {
                FileOutputStream fos = mContext.openFileOutput(saveFileName, Context.MODE_PRIVATE);
                // Quality 100 keeps detail, but JPEG stores no alpha, so transparent pixels come
                // back opaque on a cached load.
                imap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
                Log.i(Tag, "Image [" + saveFileName + "] saved in cache ");
            }
            catch (Exception e) {
                Log.e(Tag, e.getMessage());
            }
        }

    }

    // Get oldest image name to replace it
    private static String GetOldestImage() {
        String name = null;
        // Starts at Long.MAX_VALUE so the first matching file always wins the comparison. On a
        // tie, the file listed first is kept.
        long modifiedTime = Long.MAX_VALUE;

        File imageFolder = mContext.getFilesDir();
        File[] images = imageFolder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getName().contains(ImageTag);
            }
        });

        // listFiles returns null when the directory cannot be read. If it reads but no file
        // matches, the loop never runs and name stays null.
        if (images == null) {
            return null;
        }

        for (File image : images) {
            if (image.lastModified() < modifiedTime) {
                name = image.getName();
                modifiedTime = image.lastModified();
            }
        }

        return name;
    }

    // Create and fill new cache object
    private static void CreateSharedPreferenceString(String key, String value) {
        SharedPreferences shPrefs = mContext.getSharedPreferences(CustomCymezaActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shPrefs.edit();

        // A null value removes the key. That is how SaveToCache frees a slot, and ImageExist then
        // sees the slot as empty.
        editor.putString(key, value);
        editor.apply();
    }

    // Get preference about caching notifications
    private static boolean GetCachePreference() {
        SharedPreferences shPrefs = mContext.getSharedPreferences(CustomCymezaActivity.class.getSimpleName(), Context.MODE_PRIVATE);

        return shPrefs.getBoolean(CacheNotificationKey, false);
    }

    // Set preference about caching notifications
    private static void SetCachePreference(boolean cachingNeed) {
        // Takes its context from Unity's current activity instead of mContext, so it does not
        // depend on an earlier image load.
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        SharedPreferences shPrefs = context.getSharedPreferences(CustomCymezaActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shPrefs.edit();

        editor.putBoolean(CacheNotificationKey, cachingNeed);
        editor.apply();
    }
}
