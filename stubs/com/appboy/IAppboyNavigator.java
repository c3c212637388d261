// Stand-in for the Appboy marketing SDK's navigator interface (com.appboy.IAppboyNavigator).
package com.appboy;

import android.content.Context;

import com.appboy.ui.actions.NewsfeedAction;
import com.appboy.ui.actions.UriAction;

public interface IAppboyNavigator {
    void gotoNewsFeed(Context context, NewsfeedAction action);

    void gotoUri(Context context, UriAction action);
}
