// Stand-in for the Appboy marketing SDK (com.appboy.Appboy). Appboy's servers are a host that is
// not rebuilt: the current user and its attributes are kept in memory, and the navigator that the
// SDK calls when a push or in-app message opens a URI is kept for the SDK's use.
package com.appboy;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class Appboy {
    private static Appboy sInstance;
    private static IAppboyNavigator sNavigator;

    private final Map<String, AppboyUser> mUsers = new HashMap<String, AppboyUser>();
    private AppboyUser mCurrentUser = new AppboyUser(null);

    public static synchronized Appboy getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Appboy();
        }
        return sInstance;
    }

    public static void setCustomAppboyNavigator(IAppboyNavigator navigator) {
        sNavigator = navigator;
    }

    public static IAppboyNavigator getAppboyNavigator() {
        return sNavigator;
    }

    public synchronized void changeUser(String userId) {
        AppboyUser user = mUsers.get(userId);
        if (user == null) {
            user = new AppboyUser(userId);
            mUsers.put(userId, user);
        }
        mCurrentUser = user;
    }

    public synchronized AppboyUser getCurrentUser() {
        return mCurrentUser;
    }
}
