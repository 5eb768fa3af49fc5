package net.lormelix.util;

import android.content.SharedPreferences;

import java.util.Map;

/**
 * preferences helper
 */

public class HSettings {
    private static final String TAG = "HSettings";

    /**
     * put string
     * @param key name
     * @param val value
     */
    public static void putString(String key, String val){
        Log.v(TAG, "putString, " + key + ": " + val);

        // The value is logged before the null key check.
        if(key==null) return;

        SharedPreferences.Editor editor = AppBase.getSettings().edit();
        editor.putString(key, val);
        editor.apply();
    }

    /**
     * put int
     * @param key name
     * @param val value
     */
    public static void putInt(String key, int val){
        Log.v(TAG, "putInt, " + key + ": " + val);

        if(key==null) return;

        SharedPreferences.Editor editor = AppBase.getSettings().edit();
        editor.putInt(key, val);
        editor.apply();
    }

    /**
     * put boolean
     * @param key name
     * @param val value
     */
    public static void putBoolean(String key, boolean val){
        Log.v(TAG, "putBoolean, " + key + ": " + val);

        if(key==null) return;

        SharedPreferences.Editor editor = AppBase.getSettings().edit();
        editor.putBoolean(key, val);
        editor.apply();
    }

    /**
     * get integer
     * @param key name
     * @param ifNone default value
     * @return value
     */
    public static int getInt(String key, int ifNone){
        return AppBase.getSettings().getInt(key, ifNone);
    }

    /**
     * get string
     * @param key name
     * @param ifNone default value
     * @return value
     */
    public static String getString(String key, String ifNone){
        return AppBase.getSettings().getString(key, ifNone);
    }

    /**
     * get boolean
     * @param key name
     * @param ifNone default value
     * @return value
     */
    public static boolean getBoolean(String key, boolean ifNone){
        return AppBase.getSettings().getBoolean(key, ifNone);
    }

    /**
     * search and get single entry in preferences
     * @param key name
     * @return value
     */
    public static Object get(String key){
        Log.v(TAG, "get: " + key + " (by search)");
        // This is a linear scan over all entries. It returns the stored value of any type, or null
        // if the key is absent.
        Map<String,?> allEntries = AppBase.getSettings().getAll();

        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            if(entry.getKey().equals(key))
                return entry.getValue();
        }

        return null;
    }

    /**
     * registerOnSharedPreferenceChangeListener
     * @param listener instance
     */
    public static void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener){
        Log.v(TAG, "registerOnSharedPreferenceChangeListener: " + listener);
        AppBase.getSettings().registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * unregisterOnSharedPreferenceChangeListener
     * @param listener instance
     */
    public static void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener){
        Log.v(TAG, "unregisterOnSharedPreferenceChangeListener: " + listener);
        // The listener must be the same instance that was registered.
        AppBase.getSettings().unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * remove key from setting
     * @param key name
     */
    public static void remove(String key){
        Log.v(TAG, "remove: " + key);
        SharedPreferences.Editor editor = AppBase.getSettings().edit();
        editor.remove(key);
        editor.apply();
    }

}
