/*
 * Application base that, on creation, stores the application context and default shared
 * preferences in static fields. It also derives the environment and version, so helpers such as
 * HSettings and HTime reach them without a Context. The static getters return null until onCreate
 * has run. Logging through Log stays on by default until onCreate sets it from the debuggable
 * flag.
 */
package net.lormelix.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

/**
 * base application class
 */
public class AppBase extends Application {
    private static final String TAG = "AppBase";

    private static Context context;
    private static SharedPreferences settings;

    public static String APP_VERSION = "1.0";
    private static int APP_VERSION_INT = 1;
    private static String ENV;
    public static boolean LOG_ENABLED = true;
    /**
     * Written by RootTask after each su check; false until a check has run.
     */
    private static boolean isRootAvailable = false;

    public static Context getAppContext(){
        return AppBase.context;
    }

    public static SharedPreferences getSettings() {
        return settings;
    }

    @Override
    public void onCreate() {
        Log.v(TAG, "onCreate");
        super.onCreate();
        context = getApplicationContext();

        // Debuggable builds count as "dev" and all others as "prod"; LOG_ENABLED follows, so
        // non-debuggable builds silence Log.
        ENV = ( 0 != ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) ) ? "dev" : "prod";
        LOG_ENABLED = ENV.equals("dev");

        // If the package lookup fails, APP_VERSION and APP_VERSION_INT keep their defaults "1.0"
        // and 1.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(context.getPackageName(), 0);
            APP_VERSION = pInfo.versionName;
            APP_VERSION_INT = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Version: NameNotFoundException");
        }

        Log.v(TAG, "ENV: " + ENV + ", APP_VERSION: " + APP_VERSION);
        settings = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isRootAvailable() {
        return isRootAvailable;
    }

    public static void setIsRootAvailable(boolean isRootAvailable) {
        AppBase.isRootAvailable = isRootAvailable;
    }

}
