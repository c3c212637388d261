// Stand-in for Google Cloud Messaging's GcmReceiver (com.google.android.gms.gcm.GcmReceiver): it
// takes the push broadcast (com.google.android.c2dm.intent.RECEIVE) and hands it to this
// package's service that declares the same action.
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.List;

public class GcmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent query = new Intent(intent.getAction()).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(query, 0);
        if (services == null || services.isEmpty()) {
            Log.e("GcmReceiver", "No service declares " + intent.getAction());
            return;
        }
        Intent service = new Intent(intent);
        service.setComponent(new ComponentName(context.getPackageName(), services.get(0).serviceInfo.name));
        context.startService(service);
    }
}
