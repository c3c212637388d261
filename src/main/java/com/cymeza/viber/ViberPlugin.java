/*
 * Checks whether the app with package ViberPackageName is installed and starts its auth flow by
 * opening a custom-scheme URI. That URI carries the caller's app id and scope along with a hash of
 * this app's signing certificate.
 */
package com.cymeza.viber;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.cymeza.DeviceInfo;
import com.unity3d.player.UnityPlayer;

import java.security.MessageDigest;

public class ViberPlugin {

    static public boolean IsAvailable() {
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, so any
            // exception yields false.
            UnityPlayer.currentActivity.getPackageManager().getPackageInfo(ViberPackageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception e) {
            Log.e(Tag, e.getMessage());
        }
        return false;
    }

    static public void Connect(String id, int settings) {
        // %d sends settings as a decimal scope, and the identifier is getKeyHash's result inserted
        // as is.
        Uri uri = Uri.parse(String.format("viber://auth/?app-id=%s&scope=%d&identifier=%s", id, settings, getKeyHash()));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        UnityPlayer.currentActivity.startActivity(intent);
    }

    static public boolean IsResumedFromActivity() {
        return DeviceInfo.mResumedFromActivity;
    }

    static private String getKeyHash() {
        try {
            PackageInfo info = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures.length > 0) {
                // Only the first signing certificate is hashed.
                Signature signature = info.signatures[0];
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String key = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                // Base64.DEFAULT inserts line breaks, so they are stripped to keep the hash on one
                // line inside the URI.
                return key.trim().replace("\n", "");

            }
        } catch(Exception e) {
            Log.e(Tag, e.getMessage());
        }
        return "";
    }
    static private final String ViberPackageName = "com.viber.voip";
    static private final String Tag = "ViberPlugin";
}
