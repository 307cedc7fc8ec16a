/*
 * Keeps the shared preferences and the application context in static fields for the rest of the
 * app. On Android 8.0 and later it also registers the notification channel before any other
 * component runs.
 */
package com.draritro.touchlock;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import unnamed.NotificationHelper;

public class AppTouchLock extends Application {

    /**
     * Set in onCreate, which the platform runs before any activity, service or receiver of the
     * app, so those components read it directly.
     */
    public static SharedPreferences preferences;
    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);

        // Channels exist only from API 26. This one is silent, unlit and fully visible on the lock
        // screen, and re-creating an existing channel at each launch does no harm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("com.draritro.touchlock.notification", "TOUCH LOCK CHANNEL", NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.enableVibration(false);
            channel.setSound(null, null);
            NotificationHelper.getManager().createNotificationChannel(channel);
        }
    }
}
