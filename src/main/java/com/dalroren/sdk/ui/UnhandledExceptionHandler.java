/*
 * Logs a thread's uncaught throwable with the thread's name, then posts finish of the given
 * activity to its UI thread. The exception is not handed on to any other handler.
 */
package com.dalroren.sdk.ui;

import android.app.Activity;
import android.util.Log;

/**
 * Logs an exception that no code caught and closes the call screen.
 */
public class UnhandledExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "UnhandledExceptionHandler";

    private final Activity activity;

    public UnhandledExceptionHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(TAG, "Uncaught exception in " + thread.getName(), ex);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        });
    }
}
