// Stand-in for the Unity engine's UnityPlayerActivity, for building and testing only; the game's own
// classes.jar supplies the real one and the packaged jar leaves this out.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike Unity's own activity, this one creates no player view.
        UnityPlayer.currentActivity = this;
    }
}
