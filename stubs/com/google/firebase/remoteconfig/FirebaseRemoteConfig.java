// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig.FirebaseRemoteConfig).
// Google's servers are a host that is not rebuilt: SERVER holds the parameters that the stand-in
// server serves, filled only by a test's or the example's own call. fetch() copies them, and
// activateFetched() makes them the active values.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseRemoteConfig {
    public static final Map<String, String> SERVER = new ConcurrentHashMap<String, String>();

    private static FirebaseRemoteConfig sInstance;
    private FirebaseRemoteConfigSettings mSettings;
    private Map<String, String> mFetched;
    private Map<String, String> mActive = new HashMap<String, String>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseRemoteConfig();
        }
        return sInstance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        mSettings = settings;
    }

    public synchronized Task<Void> fetch() {
        Task<Void> task = new Task<Void>();
        mFetched = new HashMap<String, String>(SERVER);
        task.complete(true);
        return task;
    }

    public synchronized boolean activateFetched() {
        if (mFetched == null) {
            return false;
        }
        mActive = mFetched;
        mFetched = null;
        return true;
    }

    public synchronized FirebaseRemoteConfigValue getValue(String key) {
        return new FirebaseRemoteConfigValue(mActive.get(key));
    }
}
