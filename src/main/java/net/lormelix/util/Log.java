/*
 * Wrappers over android.util.Log that write only while AppBase.LOG_ENABLED is true. Each message
 * gets the current thread name as a prefix, so lines from background work such as RootTask can be
 * told apart. dumpBundle writes each Bundle key at debug level, with its value and the value's
 * class name.
 */
package net.lormelix.util;

import android.os.Bundle;

/**
 * Log to console class, helper for just log
 */

public class Log {

    public static void i(String tag, String msg) {
        if (AppBase.LOG_ENABLED) {
            // Example: on the main thread, the message "onCreate" is written as "| Thread: main |
            // onCreate".
            android.util.Log.i(tag, "| Thread: " + Thread.currentThread().getName() + " | " + msg);
        }
    }

    public static void e(String tag, String msg) {
        if (AppBase.LOG_ENABLED) {
            android.util.Log.e(tag, "| Thread: " + Thread.currentThread().getName() + " | " + msg);
        }
    }

    public static void d(String tag, String msg) {
        if (AppBase.LOG_ENABLED) {
            android.util.Log.d(tag, "| Thread: " + Thread.currentThread().getName() + " | " + msg);
        }
    }


    public static void v(String tag, String msg) {
        if (AppBase.LOG_ENABLED) {
            android.util.Log.v(tag, "| Thread: " + Thread.currentThread().getName() + " | " + msg);
        }
    }

    public static void w(String tag, String msg) {
        if (AppBase.LOG_ENABLED) {
            android.util.Log.w(tag, "| Thread: " + Thread.currentThread().getName() + " | " + msg);
        }
    }

    public static void dumpBundle(String tag, Bundle extras) {
        if (AppBase.LOG_ENABLED) {
            // A null bundle logs one marker line instead of reaching keySet.
            if (extras == null) {
                android.util.Log.d(tag, "| dumpBundle(null)");
                return;
            }

            for (String key : extras.keySet()) {
                Object val = extras.get(key);
                // A null value prints "null" as both value and class, so it is distinguishable
                // from a string value.
                android.util.Log.d(tag, String.format("| dumpBundle | key: %s, val: %s (%s)", key, String.valueOf(val),
                        val != null ? val.getClass().getName() : "null"));
            }

        }

    }
}
