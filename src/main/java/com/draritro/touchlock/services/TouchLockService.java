/*
 * Foreground service that lays a transparent, oversized overlay window over the display, so
 * touches land on it instead of on the apps below. Each onStartCommand decides from prefServiceOn,
 * written by ServiceReceiver, whether to show the overlay or stop. showOverlay and hideOverlay
 * share the windowManager and overlayView fields, and every show is preceded by a hide so overlays
 * do not pile up. Id 1122 serves both as the foreground notification and as the one MainActivity
 * and SchedulingService post.
 */
package com.draritro.touchlock.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.draritro.touchlock.AppTouchLock;
import com.draritro.touchlock.R;

import unnamed.NotificationHelper;

public class TouchLockService extends Service {

    /**
     * Set by showOverlay and read by hideOverlay; both fields stay null until the first show.
     */
    public View overlayView;
    public WindowManager windowManager;

    public void showOverlay() {
        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

            // The display size changes with rotation; onConfigurationChanged rebuilds the overlay
            // so it picks up the new values.
            DisplayMetrics displaymetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displaymetrics);
            int height = displaymetrics.heightPixels;
            int width = displaymetrics.widthPixels;

            int overlayType;
            // TYPE_APPLICATION_OVERLAY is the required overlay type from API 26.
            // Below it TYPE_PHONE: TYPE_SYSTEM_OVERLAY windows take no touches and let them through.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                overlayType = WindowManager.LayoutParams.TYPE_PHONE;
            else overlayType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

            // oversize the overlay so it also covers the system bars
            width += 500;
            // For example, a 1080 x 2340 display gives a 1580 x 2840 window; FLAG_LAYOUT_NO_LIMITS
            // lets it reach past the screen edges.
            height += 500;

            // FLAG_NOT_FOCUSABLE leaves key input to other windows, while touches still hit the
            // overlay.
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height, overlayType,
                    WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            params.x = 0;
            // With BOTTOM gravity, y counts upward from the bottom edge, so -200 places the
            // window's bottom 200 px below the screen.
            params.y = -200;
            params.gravity = Gravity.BOTTOM;

            overlayView = inflater.inflate(R.layout.lock_screen_floating, null);

            // invisible layer that swallows all touches
            overlayView.setAlpha(0f);

            // Any failure here is swallowed and leaves no overlay shown.
            windowManager.addView(overlayView, params);
        } catch (Exception ex) {
        }
    }

    public final void hideOverlay() {
        try {
            // Before any show both fields are null, so a stop or destroy at that point removes
            // nothing.
            if (overlayView != null && windowManager != null)
                windowManager.removeView(overlayView);
        } catch (Exception ex) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-adding the view, rather than updating it, sizes the window from the new metrics, for
        // example after rotation swaps width and height.
        hideOverlay();
        showOverlay();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Must follow startForegroundService promptly or the system stops the app; while the
        // service runs, it owns id 1122.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForeground(1122, NotificationHelper.buildNotification(getApplicationContext()));

        // Without the overlay permission no window can be added, so the user only gets a toast.
        if (!Settings.canDrawOverlays(getApplicationContext())) {
            try {
                Toast.makeText(getApplicationContext(), getString(R.string.txt_floatingPermission), Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
                hideOverlay();
            }
        } else {
            // The state comes from storage, not from the intent, so a START_STICKY restart with a
            // null intent restores the last state; an unset value counts as locked.
            boolean isServiceOn = AppTouchLock.preferences.getBoolean("prefServiceOn", true);

            // Removing first keeps repeated start commands from stacking overlays.
            hideOverlay();
            if (isServiceOn)
                showOverlay();
            else {
                // Leaves the foreground first: stopping a foreground service also removes its
                // notification, which would take the repost below with it.
                stopForeground(true);
                stopSelf();
                if (!AppTouchLock.preferences.getBoolean("prefStopNotifOnUnlock", false))
                    NotificationHelper.getManager().notify(1122, NotificationHelper.buildNotification(getApplicationContext()));
            }
        }
        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hideOverlay();
    }
}
