/*
 * Assembles the notification that BootReceiver and the tests post under id 1122, and returns the
 * system service that posts and cancels it. The tap and the action are both broadcasts to
 * ServiceReceiver that differ only in their action string. The hide-status-icon setting is read
 * while building, so a change shows only after the notification is built and posted again.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.draritro.touchlock.AppTouchLock;
import com.draritro.touchlock.R;
import com.draritro.touchlock.ServiceReceiver;

/**
 * Builds notification 1122: tapping it locks the screen, its "Unlock" action unlocks it.
 */
public class NotificationHelper {

    public static NotificationManager getManager() {
        return (NotificationManager) AppTouchLock.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static Notification buildNotification(Context context) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            builder = new Notification.Builder(context, "com.draritro.touchlock.notification");
        else builder = new Notification.Builder(context);

        builder.setSmallIcon(R.drawable.icn_notif_lock)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentIntent(broadcast(context, "actionStartService"))
                .addAction(R.drawable.icn_stop, "Unlock", broadcast(context, "actionStopService"));
        // Minimum priority is how the setting keeps the icon out of the status bar; otherwise the
        // builder's default priority stays.
        if (AppTouchLock.preferences.getBoolean("prefHideStatusIcon", false))
            builder.setPriority(Notification.PRIORITY_MIN);
        return builder.build();
    }

    private static PendingIntent broadcast(Context context, String action) {
        Intent intent = new Intent(context, ServiceReceiver.class).setAction(action);
        // Both calls use request code 0, but their intents differ in action, so they yield two
        // separate PendingIntents; FLAG_UPDATE_CURRENT refreshes an existing match instead of
        // failing.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
