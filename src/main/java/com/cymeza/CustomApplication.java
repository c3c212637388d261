package com.cymeza;

import android.app.Application;

import com.appboy.Appboy;
import com.cymeza.appboy.CustomAppboyNavigator;

/**
 * The plug-in's application: registers the deep-link navigator with Appboy and knows whether the
 * game activity is in front.
 */
public class CustomApplication extends Application {
    private static volatile boolean sActivityVisible = false;

    public static boolean isActivityVisible() {
        return sActivityVisible;
    }

    static void setActivityVisible(boolean visible) {
        sActivityVisible = visible;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Appboy.setCustomAppboyNavigator(new CustomAppboyNavigator());
    }
}
