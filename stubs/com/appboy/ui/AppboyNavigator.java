// Stand-in for the Appboy marketing SDK's default navigator (com.appboy.ui.AppboyNavigator): a
// URI opens as an ACTION_VIEW activity in a new task.
package com.appboy.ui;

import android.content.Context;
import android.content.Intent;

import com.appboy.ui.actions.UriAction;

public class AppboyNavigator {
    public static void executeUriAction(Context context, UriAction action) {
        Intent intent = new Intent(Intent.ACTION_VIEW, action.getUri());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
