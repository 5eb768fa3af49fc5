package net.lormelix.util;

import android.os.Bundle;

/**
 * Log to console class, helper for just log
 */

public class Log {

    public static void i(String TAG, String String) {
        // Every level is suppressed unless LOG_ENABLED is set, which happens only in debuggable
        // builds after AppBase.onCreate.
        if (AppBase.LOG_ENABLED) {
            // Each message is prefixed with the name of the calling thread.
            android.util.Log.i(TAG, "| Thread: " + Thread.currentThread().getName() + " | " + String);
        }
    }

    public static void e(String TAG, String String) {
        if (AppBase.LOG_ENABLED) {
            android.util.Log.e(TAG, "| Thread: " + Thread.currentThread().getName() + " | " + String);
        }
    }

    public static void d(String TAG, String String) {
        if (AppBase.LOG_ENABLED) {
            android.util.Log.d(TAG, "| Thread: " + Thread.currentThread().getName() + " | " + String);
        }
    }


    public static void v(String TAG, String String) {
        if (AppBase.LOG_ENABLED) {
            android.util.Log.v(TAG, "| Thread: " + Thread.currentThread().getName() + " | " + String);
        }
    }

    public static void w(String TAG, String String) {
        if (AppBase.LOG_ENABLED) {
            android.util.Log.w(TAG, "| Thread: " + Thread.currentThread().getName() + " | " + String);
        }
    }

    public static void dumpBundle(String TAG, Bundle extras) {
        if (AppBase.LOG_ENABLED) {
            if (extras == null) {
                android.util.Log.d(TAG, "| dumpBundle(null)");
                return;
            }

            // Logs one line per key with its value and runtime class, or "null".
            for (String key : extras.keySet()) {
                // Bundle.get(key) gives back the value in its stored type.
                Object val = extras.get(key);
                android.util.Log.d(TAG, String.format("| dumpBundle | key: %s, val: %s (%s)", key, String.valueOf(val),
                        val != null ? val.getClass().getName() : "null"));
            }

        }

    }
}
