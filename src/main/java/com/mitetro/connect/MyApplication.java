/*
 * Runs once per process before any activity. It initialises the preference and settings
 * singletons, configures push services and, when a user id is stored, the call manager. A
 * lifecycle callback counts started activities and calls onAppStateChanged only when the count
 * moves between zero and one. onAppStateChanged records the flag behind isAppInForeground and, for
 * a logged-in user, sends APP_STATE_CHANGED to WebSocketService.
 */
package com.mitetro.connect;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import classes.ChatAPI;
import classes.PreferencesManager;
import classes.PushServiceManager;
import services.WebSocketService;
import settings.MySet;
import VoIP.voipcalls_CallManager;

/**
 * Sets up the app-wide singletons and tracks whether any activity is started, telling
 * WebSocketService when the app comes to the front or goes to the back.
 */
public class MyApplication extends Application {

    /**
     * Written from the lifecycle callbacks and read through isAppInForeground. The volatile makes
     * the latest value visible to other threads.
     */
    private static volatile boolean appInForeground = false;

    // Activities between onStart and onStop
    private int startedActivities = 0;

    public static boolean isAppInForeground() {
        return appInForeground;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before the getInstance calls below and in onAppStateChanged, which would
        // otherwise get null.
        PreferencesManager.init(this);
        MySet.init(this);

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // The post-increment compares the old count, so only the 0 → 1 step reports the
                // foreground.
                if (startedActivities++ == 0) {
                    onAppStateChanged(true);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // The guard keeps the count from going below zero on an unmatched stop. Only the 1
                // → 0 step reports the background.
                if (startedActivities > 0 && --startedActivities == 0) {
                    onAppStateChanged(false);
                }
            }

            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });

        new PushServiceManager(this).configurePushServices();

        PreferencesManager prefs = PreferencesManager.getInstance();
        // An id of 0 means no stored login, so the call manager is left uninitialised.
        if (prefs.getUserId() != 0) {
            voipcalls_CallManager.getInstance().init(this, prefs.getUserId(), prefs.getUserToken());
        }
    }

    private void onAppStateChanged(boolean foreground) {
        appInForeground = foreground;
        ChatAPI.loga("📱 MyApplication: " + (foreground ? "foreground" : "background"));
        // The socket belongs to a logged-in user only
        if (PreferencesManager.getInstance().getUserId() == 0) return;
        try {
            Intent intent = new Intent(this, WebSocketService.class);
            intent.setAction("APP_STATE_CHANGED");
            intent.putExtra("foreground", foreground);
            startService(intent);
        } catch (Exception e) {
            // Starting a service from the background can be refused
            ChatAPI.loga("❌ APP_STATE_CHANGED not delivered: " + e.getMessage());
        }
    }
}
