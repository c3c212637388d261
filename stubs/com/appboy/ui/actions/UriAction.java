// Stand-in for the Appboy marketing SDK's URI action (com.appboy.ui.actions.UriAction).
package com.appboy.ui.actions;

import android.net.Uri;

public class UriAction {
    private final Uri mUri;

    public UriAction(Uri uri) {
        mUri = uri;
    }

    public Uri getUri() {
        return mUri;
    }
}
