package com.cymeza.activitycallbacks;

/**
 * Receives the answer to a runtime permission request made with the code it was registered for.
 */
public interface RequestPermissionCallback {
    void Call(String[] permissions, int[] grantResult);
}
