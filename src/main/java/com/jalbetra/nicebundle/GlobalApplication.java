/*
 * Keeps a process-wide reference to the Application object, set in onCreate, and sets DEBUG from
 * the package's debuggable flag; before onCreate both getters return null and DEBUG is false.
 */
package com.jalbetra.nicebundle;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class GlobalApplication extends Application {
    public static String URL = "https://downloads.example/";
    public static boolean DEBUG = false;
    /**
     * volatile so a thread other than the main one sees the reference written in onCreate.
     */
    private static volatile GlobalApplication instance = null;

    public static GlobalApplication getInstance() {
        return instance;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // DEBUG is set before instance, and both stay unset until the system runs onCreate.
        DEBUG = isDebuggable(this);
        instance = this;
    }

    private boolean isDebuggable(Context context) {
        boolean debuggable = false;
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo appinfo = pm.getApplicationInfo(context.getPackageName(), 0);
            // True only when FLAG_DEBUGGABLE is set in the installed package's flags.
            debuggable = (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        }
        catch (PackageManager.NameNotFoundException e)  { }
        // A failed lookup leaves the default false.
        return debuggable;
    }

    public static GlobalApplication getGlobalApplicationContext(){
        return instance;
    }
}
