/*
 * Lets a Unity script bind a broadcast action to a game object's method. setCallback keeps one
 * receiver per action in a static map and registers it on the current activity. onResume registers
 * every kept receiver, onPause unregisters them, and release unregisters them all and forgets
 * them. Each receiver remembers the context it registered on, so registering twice or
 * unregistering twice does nothing.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

// Sends each broadcast of a bound action to the game while the activity is resumed.
public class AndroidBroadcastReceiver extends BroadcastReceiver {

    private static final Map<String, AndroidBroadcastReceiver> receivers = new HashMap<>();

    private final IntentFilter filter;
    private final String gameObjectName;
    private final String methodName;
    private Context registeredContext;  // null while unregistered

    private AndroidBroadcastReceiver(String action, String gameObjectName, String methodName) {
        this.filter = new IntentFilter(action);
        this.gameObjectName = gameObjectName;
        this.methodName = methodName;
    }

    // Binds action to a game object's method and registers its receiver at once.
    public static void setCallback(String action, String gameObjectName, String methodName) {
        AndroidBroadcastReceiver receiver = new AndroidBroadcastReceiver(action, gameObjectName, methodName);
        // Replacing a binding unregisters the old receiver first; left registered, it would keep
        // delivering the same action to the old method.
        AndroidBroadcastReceiver old = receivers.put(action, receiver);
        if (old != null) old.unregister();
        receiver.register();
    }

    public static void onResume() {
        for (AndroidBroadcastReceiver receiver : receivers.values()) receiver.register();
    }

    public static void onPause() {
        for (AndroidBroadcastReceiver receiver : receivers.values()) receiver.unregister();
    }

    /**
     * Unregisters before clearing, because a receiver dropped from the map while still registered
     * could no longer be reached by onPause.
     */
    static void release() {
        onPause();
        receivers.clear();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        UnityPlayer.UnitySendMessage(gameObjectName, methodName, intent.getAction());
    }

    private void register() {
        if (registeredContext != null) return;
        // Kept so that unregister uses the very context the receiver was registered on.
        registeredContext = UnityPlayer.currentActivity;
        // The flag argument exists only from API 33; older versions take the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registeredContext.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
        }
        else {
            registeredContext.registerReceiver(this, filter);
        }
    }

    private void unregister() {
        if (registeredContext == null) return;
        registeredContext.unregisterReceiver(this);
        registeredContext = null;
    }
}
