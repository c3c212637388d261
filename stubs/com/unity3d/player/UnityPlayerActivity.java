// Stand-in for the Unity engine's activity (com.unity3d.player.UnityPlayerActivity). The real
// engine creates its player here, which sets UnityPlayer.currentActivity and renders the game;
// the stand-in only sets the activity.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
