/*
 * Sets Connectivity's static context in onCreate, before any component runs, so its network
 * queries have a context.
 */
package com.bravenix.pop.rezare;

import android.app.Application;

/**
 * The application object, created before any activity or service; it hands its context to the
 * helpers that are called without one.
 */
public class RezareApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context is stored rather than an activity, so the static field keeps no
        // activity alive.
        Connectivity.context = getApplicationContext();
    }
}
