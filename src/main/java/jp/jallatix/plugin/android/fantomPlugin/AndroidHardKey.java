/*
 * Holds one game object and method at a time, and invokeKeyVolumeUp and invokeKeyVolumeDown send
 * the key's name there. Nothing is sent before setKeyVolumeCallback or after release.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import com.unity3d.player.UnityPlayer;

// Tells the game when a volume key is released.
public class AndroidHardKey {

    // While false, the volume keys are consumed and the system volume stays as it is.
    public static boolean volumeOperation = true;

    private static String callbackGameObjectName;
    private static String callbackMethodName;

    /**
     * Each call replaces the previous target; there is no list of listeners.
     */
    public static void setKeyVolumeCallback(String gameObjectName, String methodName) {
        callbackGameObjectName = gameObjectName;
        callbackMethodName = methodName;
    }

    public static void invokeKeyVolumeUp() {
        invoke("KEYCODE_VOLUME_UP");
    }

    public static void invokeKeyVolumeDown() {
        invoke("KEYCODE_VOLUME_DOWN");
    }

    private static void invoke(String message) {
        // Only the object name is checked, which is enough because both fields are set and cleared
        // together.
        if (callbackGameObjectName != null) {
            UnityPlayer.UnitySendMessage(callbackGameObjectName, callbackMethodName, message);
        }
    }

    static void release() {
        callbackGameObjectName = null;
        callbackMethodName = null;
    }
}
