/*
 * Application entry point that logs its creation, then runs AppBase's startup setup.
 */
package net.lormelix.appsreader;

import net.lormelix.util.AppBase;
import net.lormelix.util.Log;

/**
 * Application class
 */
public class App extends AppBase {
    private static final String TAG = "App";

    @Override
    public void onCreate() {
        Log.v(TAG, "onCreate");
        super.onCreate();

    }

}
