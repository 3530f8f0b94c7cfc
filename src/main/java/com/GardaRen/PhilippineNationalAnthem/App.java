package com.GardaRen.PhilippineNationalAnthem;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application Context for the parts that have none of their own: AudioCacheMap and
 * NetworkChecker.
 */
public class App extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
