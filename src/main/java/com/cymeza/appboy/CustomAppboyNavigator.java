/*
 * Handles Appboy navigation and captures deep-link data from incoming intents. gotoUri logs the
 * URI and hands it to the default Appboy navigator, and news feed navigation does nothing.
 * SendDeeplinkData turns the uri and cli extras into a small JSON string. It stores that string in
 * AppboyWrapper, where Unity picks it up later.
 */
package com.cymeza.appboy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.appboy.IAppboyNavigator;
import com.appboy.ui.AppboyNavigator;
import com.appboy.ui.actions.NewsfeedAction;
import com.appboy.ui.actions.UriAction;

import org.json.JSONObject;

/*
 * Custom implementation of IAppboyNavigator.
 * Used to support deep links and custom urls.
 */
public class CustomAppboyNavigator implements IAppboyNavigator {

	private static final String TAG = "CustomAppboyNavigator";
	/**
	 * Marks a missing cli extra; because of this, an explicit cli value of -1 is also treated as
	 * absent.
	 */
	private static final int ServerNone = -1;

    @Override
    public void gotoNewsFeed(Context context, NewsfeedAction action) {

    }

    @Override
    public void gotoUri(Context appContext, UriAction uriAction) {

		final String uri = uriAction.getUri().toString();
		Log.d(TAG, "Current URI = [" + uri + "];");
        AppboyNavigator.executeUriAction(appContext, uriAction);
    }
	
	/* 
	 * Save deeplink data from incoming intent
	 */
	public static void SendDeeplinkData(Intent receivedIntent) {

		Bundle extras = receivedIntent.getExtras();
		String uri = null;
		int serverId = ServerNone;

		// Without extras, both values keep their defaults and nothing is stored.
		if(extras != null) {
			uri = receivedIntent.getStringExtra("uri");
			serverId = receivedIntent.getIntExtra("cli", ServerNone);
		}

		if( uri != null ) {
			String jsonString = null;
			try {
				JSONObject json = new JSONObject();
				json.put("u", uri);
				// For example, uri abc with cli 5 gives {"u":"abc","s":5}; without cli, only the u
				// field is written.
				if(serverId != ServerNone) {
					json.put("s", serverId);
				}
				jsonString = json.toString();
			} catch (Exception e) {
				// A JSON failure is logged and returns early, leaving any previously stored deep
				// link unchanged.
				Log.e(TAG, e.getMessage());
				return;
			}

			if (jsonString != null && jsonString.length() != 0) {
				Log.v(TAG, "Save deeplink data:(" + jsonString + ")");
				AppboyWrapper.setDeeplinkData(jsonString);
			}
		}
	}
}
