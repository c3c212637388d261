/*
 * Bridges a Unity game to Android for picking and viewing images in a support chat. Unity calls
 * the annotated static methods to register a receiver object name, check or request read access to
 * external storage, open the gallery picker, or open an image viewer. Results come back
 * asynchronously: picker results through kayakoProcessResult and permission results through the
 * callback registered in KayakoInit. Each is forwarded as a message to the stored receiver name.
 * KayakoInit must run first, because until it sets a non-empty receiver name every result is
 * dropped.
 */
package com.cymeza;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.cymeza.activitycallbacks.RequestPermissionCallback;
import com.cymeza.unity.UnityCallable;
import com.cymeza.unity.UnityMessage;
import com.unity3d.player.UnityPlayer;

import java.io.File;

public class KayakoHelper {
    private static final String Tag = "KayakoHelper";

    /**
     * kayakoProcessResult matches this code to recognize the picker started by AttachImage, while
     * the permission code ties RequestKayakoPermissions to the callback registered in KayakoInit.
     */
    private static final int KayakoAttachmentRequestCode = 100500;
    private static final int KayakoPermissionCode = 60303;
    private static final String KAYAKO_ANSWER_RECEIVED = "OnKayakoAnswerReceived";
    private static final String KAYAKO_CONFIRM_PERMISSION = "OnKayakoConfirmPermission";
    private static final String KAYAKO_ATTACH_IMAGE = "AttachImage";
    private static String mKayakoReceiverName = null;

    @UnityCallable
    public static void KayakoInit(String kayakoReceiver) {
        Log.i(Tag, "KayakoInit called");
        mKayakoReceiverName = kayakoReceiver;
        // Registering under KayakoPermissionCode routes the outcome of RequestKayakoPermissions to
        // kayakoProcessPermissionResult.
        CustomCymezaActivity.addPermissionRequestCallback(KayakoPermissionCode, new RequestPermissionCallback() {
            @Override
            public void Call(String[] permissions, int[] grantResult) {
                kayakoProcessPermissionResult(permissions, grantResult);
            }
        });
    }

    @UnityCallable
    public static void AttachImage() {
        Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The picked image comes back through kayakoProcessResult, which recognizes it by
        // KayakoAttachmentRequestCode.
        UnityPlayer.currentActivity.startActivityForResult(i, KayakoAttachmentRequestCode);
    }

    @UnityCallable
    public static void ShowImage(String file) {
        if (file != null) {
            File fileSource = new File(file);

            Uri fileUri;
            // From Android N on, a file URI passed to another app is rejected, so a content URI
            // from the FileProvider with authority "<package>.fileprovider" is used instead. The
            // read-grant flag below lets the viewer open it.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                fileUri = FileProvider.getUriForFile(
                        UnityPlayer.currentActivity,
                        UnityPlayer.currentActivity.getPackageName() + ".fileprovider",
                        fileSource);
            } else fileUri = Uri.fromFile(fileSource);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(fileUri, "image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            UnityPlayer.currentActivity.startActivity(intent);
        }
    }


    @UnityCallable
    public static boolean HasKayakoPermissons() {
        // Access counts as missing only when all three conditions hold. On older versions, or when
        // canShowPermissions is false, this reports true without checking the permission.
        boolean needRequest = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT
                && CustomCymezaActivity.canShowPermissions()
                && UnityPlayer.currentActivity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED;
        return !needRequest;
    }

    @UnityCallable
    public static void RequestKayakoPermissions() {
        Log.i(Tag, "Request kayako permission");
        // The result arrives through the callback registered in KayakoInit, so this does nothing
        // useful before KayakoInit has run.
        UnityPlayer.currentActivity.requestPermissions(
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                KayakoPermissionCode);
    }

    /////////////
    ///
    ///         Callbacks
    ///
    public static void onKayakoAnswerReceived(String ticket, String type) {
        Log.i(Tag, "Received new answer from support manager");
        // The answer is forwarded only when both strings are present and a non-empty receiver is
        // registered; otherwise it is silently dropped.
        if (ticket != null && type != null && mKayakoReceiverName != null &&
                !mKayakoReceiverName.isEmpty()) {
            new UnityMessage(mKayakoReceiverName, KAYAKO_ANSWER_RECEIVED)
                    .put("ticket", ticket)
                    .put("type", type)
                    .send();

        }
    }

    public static boolean kayakoProcessResult(int requestCode, int resultCode, Intent data) {
        // Returning false tells the caller that this intent is not a successful picker result for
        // this helper.
        if (resultCode != Activity.RESULT_OK || requestCode != KayakoAttachmentRequestCode
                || data == null) {
            return false;
        }

        Uri selectedImage = data.getData();

        // The picked content URI is resolved to a filesystem path through the DATA column, which
        // is the kind of path ShowImage accepts.
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = UnityPlayer.currentActivity.getContentResolver().query(selectedImage,
                filePathColumn, null, null, null);
        if (cursor == null) {
            Log.e(Tag, "Cursor is null!");
            return false;
        }
        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String imagePath = cursor.getString(columnIndex);
        cursor.close();

        // Returns false when no receiver is registered, even though the picked image was already
        // resolved.
        if(mKayakoReceiverName != null && !mKayakoReceiverName.isEmpty()) {
            new UnityMessage(mKayakoReceiverName, KAYAKO_ATTACH_IMAGE).sendString(imagePath);
        } else return false;
        return true;
    }

    private static void kayakoProcessPermissionResult(String[] permissions, int[] grantResult) {
        if(permissions == null || grantResult == null) {
            Log.e(Tag, "Arguments is null");
            return;
        }

        if(mKayakoReceiverName != null && !mKayakoReceiverName.isEmpty()) {
            // "granted" carries whatever CustomCymezaActivity.GrantedAll reports for the grant
            // results.
            new UnityMessage(mKayakoReceiverName, KAYAKO_CONFIRM_PERMISSION)
                    .put("granted", CustomCymezaActivity.GrantedAll(grantResult))
                    .send();
        }
    }
}
