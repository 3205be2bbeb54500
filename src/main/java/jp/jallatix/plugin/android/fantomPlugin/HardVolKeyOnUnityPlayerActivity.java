/*
 * Extends the Unity player activity so it can intercept the hardware volume keys. Each volume key
 * release calls an AndroidHardKey callback. While AndroidHardKey.volumeOperation is false, both
 * the press and the release are consumed, so the system volume is not changed. The lifecycle hooks
 * resume and pause AndroidBroadcastReceiver and call AndroidSystem.release on destroy.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import android.os.Bundle;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayerActivity;

// Unity Activity, you can override the Android.Activity.
public class HardVolKeyOnUnityPlayerActivity extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default uncaught exception handler is replaced only when AndroidSystem.debuggable is
        // set.
        if (AndroidSystem.debuggable) {
            Thread.setDefaultUncaughtExceptionHandler(new ErrorReporter());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AndroidBroadcastReceiver.onResume();
    }

    @Override
    protected void onPause() {
        // The receiver is paused before the superclass pause runs, which mirrors onResume, where
        // it resumes after super.
        AndroidBroadcastReceiver.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AndroidSystem.release();
    }

    // Call when key event is created (Volume Up/Down)
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    if (!AndroidHardKey.volumeOperation) return true;
                    break;
                case KeyEvent.KEYCODE_VOLUME_UP:
                    if (!AndroidHardKey.volumeOperation) return true;
                    break;
            }
        }
        else if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    // The callback runs on every release, whatever volumeOperation holds, so the
                    // listener is told even when the key reaches the system.
                    AndroidHardKey.invokeKeyVolumeDown();
                    if (!AndroidHardKey.volumeOperation) return true;
                    break;
                case KeyEvent.KEYCODE_VOLUME_UP:
                    AndroidHardKey.invokeKeyVolumeUp();
                    if (!AndroidHardKey.volumeOperation) return true;
                    break;
            }
        }
        // Other keys, other actions and unconsumed volume events fall through to the normal Unity
        // dispatch.
        return super.dispatchKeyEvent(event);
    }

}
