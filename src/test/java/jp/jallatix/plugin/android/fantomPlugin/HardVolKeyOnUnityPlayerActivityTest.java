/*
 * Robolectric tests of the volume-key activity: what it sends to the game, which keys it consumes,
 * when it installs ErrorReporter and when broadcasts reach the game. Messages are read back from
 * the log that UnityPlayer.UnitySendMessage writes here under the tag "Unity". tearDown resets the
 * static state the plugin classes share, so one test cannot affect the next.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HardVolKeyOnUnityPlayerActivityTest {

    /**
     * JUnit makes a new instance for each test, so every test gets a fresh controller and calls
     * setup on it itself.
     */
    private final ActivityController<HardVolKeyOnUnityPlayerActivity> controller =
            Robolectric.buildActivity(HardVolKeyOnUnityPlayerActivity.class);

    @After
    public void tearDown() {
        AndroidHardKey.volumeOperation = true;
        AndroidSystem.debuggable = false;
        // Without this, static callbacks and flags would carry into the next test.
        AndroidSystem.release();
    }

    /**
     * Each item reads like "Game.OnKey: KEYCODE_VOLUME_UP".
     */
    static List<String> sent() {
        List<String> sent = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) sent.add(item.msg);
        return sent;
    }

    static void broadcast() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("jp.test.ACTION"));
        // Broadcasts are delivered on the main looper, so idling it runs onReceive before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean dispatch(int action, int keyCode, int repeat) {
        // The KeyEvent arguments are down time, event time, action, key code and repeat count.
        return controller.get().dispatchKeyEvent(new KeyEvent(0, 0, action, keyCode, repeat));
    }

    @Test
    public void releasedVolumeKeysReachTheGameOnce() {
        controller.setup();
        AndroidHardKey.setKeyVolumeCallback("Game", "OnKey");
        dispatch(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0);
        dispatch(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 1);
        dispatch(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP, 0);
        dispatch(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0);
        dispatch(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN, 0);
        // Two downs and one up for volume up give a single message, so only ACTION_UP is sent.
        assertEquals(List.of("Game.OnKey: KEYCODE_VOLUME_UP", "Game.OnKey: KEYCODE_VOLUME_DOWN"), sent());
    }

    @Test
    public void volumeKeysAreConsumedOnlyWhileVolumeOperationIsOff() {
        // The focused view sees what goes on to the default handling.
        List<KeyEvent> passedOn = new ArrayList<>();
        View view = new View(controller.setup().get());
        view.setFocusableInTouchMode(true);
        view.setOnKeyListener((v, keyCode, event) -> {
            passedOn.add(event);
            return false;
        });
        controller.get().setContentView(view);
        view.requestFocus();
        shadowOf(Looper.getMainLooper()).idle();

        AndroidHardKey.volumeOperation = false;
        // With volumeOperation off, both down and up report handled and never reach the focused
        // view.
        assertTrue(dispatch(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0));
        assertTrue(dispatch(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN, 0));
        assertTrue(passedOn.isEmpty());

        AndroidHardKey.volumeOperation = true;
        dispatch(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0);
        dispatch(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP, 0);
        // With volumeOperation on, both events go on to the view's listener.
        assertEquals(2, passedOn.size());
    }

    @Test
    public void debuggableBuildsInstallAnErrorReporterThatLogsAndHandsOn() {
        // The recording handler is set before any activity is built, so an ErrorReporter created
        // afterwards captures it as the handler to hand on to.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
        try {
            // Setting debuggable directly bypasses the static initializer, which reads whatever
            // activity is current.
            AndroidSystem.debuggable = false;
            Robolectric.buildActivity(HardVolKeyOnUnityPlayerActivity.class).setup();
            assertFalse(Thread.getDefaultUncaughtExceptionHandler() instanceof ErrorReporter);

            AndroidSystem.debuggable = true;
            controller.setup();
            RuntimeException ex = new RuntimeException("crash");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), ex);
            assertEquals(List.of(ex), handedOn);
            ShadowLog.LogItem logged = ShadowLog.getLogsForTag("ErrorReporter").get(0);
            assertSame(ex, logged.throwable);
            assertTrue(logged.msg.contains(Thread.currentThread().getName()));
        } finally {
            // Restores the JVM-wide handler, so later tests see the one they started with.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void broadcastsReachTheGameOnlyWhileResumed() {
        controller.setup();
        AndroidBroadcastReceiver.setCallback("jp.test.ACTION", "Game", "OnBroadcast");
        broadcast();
        assertEquals(List.of("Game.OnBroadcast: jp.test.ACTION"), sent());
        // Pausing unregisters, so the count stays at 1. Resuming registers again, and the next
        // broadcast makes the count 2.
        controller.pause();
        broadcast();
        assertEquals(1, sent().size());
        controller.resume();
        broadcast();
        assertEquals(2, sent().size());
    }
}
