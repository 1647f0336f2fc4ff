package com.ralneza.android.memo;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for code that has no other context at hand (AppContext,
 * DensityUtil).
 */
public class NoteApplication extends Application {

    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
}
