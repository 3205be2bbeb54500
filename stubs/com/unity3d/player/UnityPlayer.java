// Stand-in for the Unity engine's UnityPlayer, for building and testing only; the game's own
// classes.jar supplies the real one and the packaged jar leaves this out.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static Activity currentActivity;

    // Writes what would reach the game to the log.
    public static void UnitySendMessage(String gameObjectName, String methodName, String message) {
        Log.i("Unity", gameObjectName + "." + methodName + ": " + message);
    }
}
