package com.mivorio.dev872461.app1007508;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the static helpers that have no context of their own
 * (NetworkChecker, and the playlist expander built without one).
 */
public class MivorioApplication extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    static Context getContext() {
        return appContext;
    }
}
