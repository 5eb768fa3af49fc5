package net.lormelix.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Device helper
 */
public class HDevice {
    private static final String TAG = "HDevice";

    /**
     * get memory size from /proc/meminfo
     * @param line line index in /proc/meminfo: 0 is total memory, 1 is free memory
     * @return memory size in bytes, 0 if it can't be read
     */
    public static long getMemorySize(int line) {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String text = null;
            for (int i = 0; i <= line; i++) {
                text = reader.readLine();
            }
            // A line reads like "MemTotal:       16318056 kB".
            return Long.parseLong(text.replaceAll("[^0-9]", "")) * 1024L;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "getMemorySize: " + e);
            return 0;
        }
    }
}
