package com.taldetix.autostamper;

import android.app.Application;

/** Gives the settings object the application context before any activity is made. */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppConfig.getInstance().init(this);
    }
}
