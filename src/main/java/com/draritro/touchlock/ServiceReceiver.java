/*
 * Turns a start or stop broadcast into a stored lock state, an optional toast and a start of
 * TouchLockService. The service then shows or removes its overlay according to that stored state.
 */
package com.draritro.touchlock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.draritro.touchlock.services.TouchLockService;

public class ServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equalsIgnoreCase("actionStartService")) {
            // commit writes synchronously, so the new flag is stored before the service started
            // below reads it in onStartCommand.
            AppTouchLock.preferences.edit().putBoolean("prefServiceOn", true).commit();
            if (AppTouchLock.preferences.getBoolean("prefShowToast", true))
                Toast.makeText(context, "Touch lock activated", Toast.LENGTH_LONG).show();
        }
        if (intent.getAction().equalsIgnoreCase("actionStopService")) {
            AppTouchLock.preferences.edit().putBoolean("prefServiceOn", false).commit();
            if (AppTouchLock.preferences.getBoolean("prefShowToast", true))
                Toast.makeText(context, "Touch lock deactivated", Toast.LENGTH_LONG).show();
        }

        // Any action still reaches this point, including one matching neither name, and starts the
        // service. The service acts on whatever prefServiceOn holds, and any extras are forwarded
        // with it.
        Intent serviceIntent = new Intent(context, TouchLockService.class);
        Bundle extras = intent.getExtras();
        if (extras != null)
            serviceIntent.putExtras(extras);

        // From API 26 this has to be a foreground start; TouchLockService answers with
        // startForeground in onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(serviceIntent);
        else context.startService(serviceIntent);

        // Closes system dialogs such as the notification shade, so it does not stay over the
        // screen.
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }
}
