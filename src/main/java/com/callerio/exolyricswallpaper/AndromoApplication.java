package com.callerio.exolyricswallpaper;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps its context for the parts that have no other one, such as
 * FileAssetProvider's messages.
 */
public class AndromoApplication extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
