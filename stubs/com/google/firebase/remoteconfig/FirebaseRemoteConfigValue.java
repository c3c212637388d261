// Stand-in for Firebase Remote Config's value (com.google.firebase.remoteconfig): "" for a key
// with no value, as the real one gives.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigValue {
    private final String mValue;

    FirebaseRemoteConfigValue(String value) {
        mValue = value;
    }

    public String asString() {
        return mValue == null ? "" : mValue;
    }
}
