/*
 * Keeps three maps under the same key: the target set by setCallback, an optional tag read back
 * with getTag, and a result stored by setResult. invoke then sends that result to the target.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

// Hands the results of activities that a Unity script started to the game, one callback per key
// ("RESULTS_LOAD_TEXT", "ERROR_GALLERY_UNKNOWN", ...).
public class AndroidResults {

    /**
     * Each entry holds the game object name, then the method name.
     */
    private static final Map<String, String[]> callbacks = new HashMap<>();
    private static final Map<String, Object> tags = new HashMap<>();
    private static final Map<String, String> results = new HashMap<>();

    // Call from Unity before starting the activity. The tag is the encoding for RESULTS_LOAD_TEXT,
    // a Map with "text" and "encoding" for RESULTS_SAVE_TEXT, null elsewhere.
    public static void setCallback(String key, String gameObjectName, String methodName, Object tag) {
        // A second call for the same key replaces both the target and the tag.
        callbacks.put(key, new String[] {gameObjectName, methodName});
        tags.put(key, tag);
    }

    public static Object getTag(String key, Object defaultValue) {
        Object tag = tags.get(key);
        // A stored null tag also yields defaultValue.
        return tag != null ? tag : defaultValue;
    }

    public static void setResult(String key, String result) {
        results.put(key, result);
    }

    // Sends the kept result to the method bound to key; nothing where none is bound.
    public static void invoke(String key) {
        String[] callback = callbacks.get(key);
        if (callback != null) {
            // Sends null as the message where no result was stored for key.
            UnityPlayer.UnitySendMessage(callback[0], callback[1], results.get(key));
        }
    }

    static void release() {
        callbacks.clear();
        tags.clear();
        results.clear();
    }
}
