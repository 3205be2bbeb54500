/*
 * Puts logging in front of whatever default handler existed when the reporter was constructed.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import android.util.Log;

// Logs an uncaught exception, then hands it on to the handler that was set before, so that the app
// ends as it would have.
public class ErrorReporter implements Thread.UncaughtExceptionHandler {

    /**
     * Captured once, at construction. A handler set later is never consulted, so construct the
     * reporter before installing it.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e("ErrorReporter", "Uncaught exception in thread " + thread.getName(), ex);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
