/*
 * Keeps the running Application in a static field set by onCreate, so the update thread can get
 * the writable path without a Context; getInstance gives null before onCreate runs.
 */
package com.zalvidor.shentu;

import android.app.Application;

/**
 * The app's Application. The update code reaches it statically for the writable path.
 */
public class MainApplication extends Application {
    private static MainApplication instance;

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * The app's files folder, with no trailing separator.
     */
    public String getWritablePath() {
        return getFilesDir().getAbsolutePath();
    }
}
