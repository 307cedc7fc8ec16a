package com.draritro.touchlock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.NotificationHelper;

/**
 * After boot, posts notification 1122 again when auto start and the notification are both on.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppTouchLock.preferences.getBoolean("prefAutoStart", true) && AppTouchLock.preferences.getBoolean("prefNotifOn", false))
            NotificationHelper.getManager().notify(1122, NotificationHelper.buildNotification(context));
    }
}
