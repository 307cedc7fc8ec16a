/*
 * Settings screen that stores the user's choices in the shared preferences, toggles lock
 * notification 1122, asks for the overlay permission and pins a home screen shortcut that starts
 * the lock. onCreate binds the views, loads the check boxes from stored values, syncs the
 * notification with prefNotifOn and schedules the daily SchedulingService job. onClick then
 * handles every tap by view id. The shortcut opens StartLockActivity carrying the action name
 * ServiceReceiver treats as start; from Android 8.0 it is pinned through ShortcutManager, below
 * that it is sent as the launcher install broadcast.
 */
package com.draritro.touchlock.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.IconCompat;

import com.draritro.touchlock.AppTouchLock;
import com.draritro.touchlock.R;
import com.draritro.touchlock.services.SchedulingService;

import unnamed.NotificationHelper;
import unnamed.OverlayPermissionListener;
import unnamed.PackageLinkHelper;
import unnamed.ShortcutSupport;

public class MainActivity extends Activity implements View.OnClickListener {

    /**
     * Bound in onCreate. When onClick runs, the tap has already toggled the box, so isChecked
     * gives the new value.
     */
    public CheckBox autoStartCheckBox;
    public ImageView toggleIcon;
    public TextView toggleServiceText;
    public LinearLayout toggleServiceView;
    public LinearLayout createShortcutView;
    public CheckBox showToastCheckBox;
    public CheckBox hideStatusIconCheckBox;
    public CheckBox stopNotifOnUnlockCheckBox;

    /**
     * Shows the prompt only while the permission is missing. Yes hands over to
     * OverlayPermissionListener, and no just closes the dialog.
     */
    public final void showOverlayPermissionDialog() {
        if (!Settings.canDrawOverlays(this)) {
            new AlertDialog.Builder(this)
                    .setTitle("System Overlay Permission")
                    .setMessage("App need system overlay permission to work, please enable it for " + getString(R.string.app_name) + " on next screen.")
                    .setIcon(R.mipmap.ic_launcher)
                    .setPositiveButton(android.R.string.yes, new OverlayPermissionListener(this))
                    .setNegativeButton(android.R.string.no, null).show();
        }
    }

    @Override
    public void onClick(View view) {
        // Runs before every handler, so any tap prompts again until the permission is granted.
        showOverlayPermissionDialog();

        switch (view.getId()) {
            case R.id.chkAutoStart:
                // commit stores the new checked state synchronously.
                AppTouchLock.preferences.edit().putBoolean("prefAutoStart", autoStartCheckBox.isChecked()).commit();
                break;
            case R.id.viewCreateShortcut:
                // The same name ServiceReceiver matches, ignoring case, to switch the lock on; it
                // travels in the extras under shortcut_url.
                final String shortcutText = "actionStartService";

                // NEW_TASK is needed because a launcher fires this intent from outside the app's
                // task.
                Intent shortcutIntent = new Intent(this, StartLockActivity.class);
                shortcutIntent.setAction("shortcut_url");
                shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                final Bundle bundle = new Bundle();
                bundle.putString("shortcut_url", shortcutText);
                shortcutIntent.putExtras(bundle);

                final Intent intent = new Intent();
                intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                String shortcutName = "Start Lock";
                intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);

                // Pads the icon with 30 px of white on each side. For example, a 96 x 96 drawable
                // becomes a 156 x 156 bitmap with the icon drawn at (30, 30); RGB_565 has no
                // alpha, so the white fill forms the background.
                Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.icn_notif_lock);
                Bitmap bmOverlay = Bitmap.createBitmap(icon.getWidth() + 60, icon.getHeight() + 60, Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(bmOverlay);
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(icon, 30, 30, null);
                if (bmOverlay != null)
                    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bmOverlay);
                else
                    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, R.mipmap.ic_launcher));

                intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

                // When ShortcutSupport.isSupported returns false, control falls through to the
                // toast below.
                if (ShortcutSupport.isSupported(this)) {
                    // The time suffix gives each tap its own id ("Start Lock_" plus the current
                    // milliseconds), so repeated taps request new shortcuts instead of updating
                    // one.
                    String shortcutId = shortcutName + "_" + System.currentTimeMillis();
                    if (bmOverlay == null)
                        throw new IllegalArgumentException("Bitmap must not be null.");
                    // Wraps the padded bitmap as a bitmap icon by setting the raw field, so the
                    // pin and the broadcast paths use the same image.
                    IconCompat iconCompat = new IconCompat(IconCompat.TYPE_BITMAP);
                    iconCompat.mObj1 = bmOverlay;
                    Intent[] intents = {shortcutIntent};
                    if (TextUtils.isEmpty(shortcutName))
                        throw new IllegalArgumentException("Shortcut must have a non-empty label");
                    if (intents.length == 0)
                        throw new IllegalArgumentException("Shortcut must have an intent");

                    // API 26+: the launcher pins through ShortcutManager, which asks the user to
                    // confirm. The method returns right after, skipping the toast.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
                        // The builder needs a label and intents; the checks above throw first with
                        // clearer messages.
                        ShortcutInfo.Builder builder = new ShortcutInfo.Builder(this, shortcutId)
                                .setShortLabel(shortcutName)
                                .setIntents(intents);
                        builder.setIcon(iconCompat.toIcon(this));
                        if (!TextUtils.isEmpty(shortcutName))
                            builder.setLongLabel(shortcutName);
                        if (!TextUtils.isEmpty(null))
                            builder.setDisabledMessage(null);
                        builder.setRank(0);
                        // setLongLived exists only from API 29; older releases get the same flag
                        // as an extra.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                            builder.setLongLived(false);
                        else {
                            PersistableBundle extras = new PersistableBundle();
                            extras.putBoolean("extraLongLived", false);
                            builder.setExtras(extras);
                        }
                        // The null callback means no result is reported back.
                        shortcutManager.requestPinShortcut(builder.build(), null);
                        return;
                    }

                    // launchers without pinned shortcut support get the legacy install broadcast
                    if (ShortcutSupport.isSupported(this)) {
                        // Below API 26 the shortcut goes out as the launcher install broadcast,
                        // carrying the last target intent and the label.
                        final Intent legacyShortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
                        legacyShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intents[intents.length - 1])
                                .putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);

                        // refresh the resource id of a resource icon from its full resource name
                        if (iconCompat.mType == IconCompat.TYPE_RESOURCE) {
                            // A resource icon holds a full name of the form pkg:type/name; for
                            // example, android:drawable/ic_x splits into package android, type
                            // drawable and name ic_x.
                            String fullResName = (String) iconCompat.mObj1;
                            if (fullResName.contains(":")) {
                                String str = fullResName.split(":", -1)[1];
                                String type = str.split("/", -1)[0];
                                String name = str.split("/", -1)[1];
                                String pkg = fullResName.split(":", -1)[0];
                                Resources res;
                                // The android package resolves against the system resources and
                                // other packages through PackageManager; a missing package is
                                // logged and leaves res null.
                                if ("android".equals(pkg)) {
                                    res = Resources.getSystem();
                                } else {
                                    PackageManager packageManager = getPackageManager();
                                    try {
                                        ApplicationInfo applicationInfo = packageManager.getApplicationInfo(pkg, PackageManager.GET_UNINSTALLED_PACKAGES);
                                        if (applicationInfo != null)
                                            res = packageManager.getResourcesForApplication(applicationInfo);
                                        else
                                            res = null;
                                    } catch (PackageManager.NameNotFoundException e) {
                                        Log.e("IconCompat", String.format("Unable to find pkg=%s for icon", pkg), e);
                                        res = null;
                                    }
                                }
                                int id = res.getIdentifier(name, type, pkg);
                                if (iconCompat.mInt1 != id) {
                                    Log.i("IconCompat", "Id has changed for " + pkg + "/" + name);
                                    iconCompat.mInt1 = id;
                                }
                            }
                        }

                        // Converts the icon into the extra the install broadcast expects: a bitmap
                        // as it is, an adaptive bitmap flattened into a legacy icon, or a resource
                        // reference built in that package's context. Other types throw.
                        switch (iconCompat.mType) {
                            case IconCompat.TYPE_BITMAP:
                                legacyShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, (Bitmap) iconCompat.mObj1);
                                break;
                            case IconCompat.TYPE_ADAPTIVE_BITMAP:
                                legacyShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, IconCompat.createLegacyIconFromAdaptiveIcon((Bitmap) iconCompat.mObj1, true));
                                break;
                            case IconCompat.TYPE_RESOURCE:
                                try {
                                    legacyShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                                            Intent.ShortcutIconResource.fromContext(createPackageContext(iconCompat.getResPackage(), 0), iconCompat.mInt1));
                                } catch (PackageManager.NameNotFoundException e) {
                                    throw new IllegalArgumentException("Can't find package " + String.valueOf(iconCompat.mObj1), e);
                                }
                                break;
                            default:
                                throw new IllegalArgumentException("Icon type not supported for intent shortcuts");
                        }
                        sendBroadcast(legacyShortcutIntent);
                    }
                    // Returns whether or not a broadcast went out, so the toast shows only when
                    // ShortcutSupport rejects the device.
                    return;
                }
                // Reached only when ShortcutSupport.isSupported is false.
                Toast.makeText(this, "Shortcut option not available on your phone.", Toast.LENGTH_LONG).show();
                break;
            case R.id.chkHideStatusBarIcon:
                // Reposts 1122 with a freshly built notification that replaces the one shown, but
                // only while the notification is on.
                AppTouchLock.preferences.edit().putBoolean("prefHideStatusIcon", hideStatusIconCheckBox.isChecked()).commit();

                if (AppTouchLock.preferences.getBoolean("prefNotifOn", false))
                    NotificationHelper.getManager().notify(1122, NotificationHelper.buildNotification(getApplicationContext()));

                break;
            case R.id.chkShowToast:
                // ServiceReceiver reads this before each lock toast, with the same default of true
                // as here.
                AppTouchLock.preferences.edit().putBoolean("prefShowToast", showToastCheckBox.isChecked()).commit();
                break;
            case R.id.chkStopNotifOnUnlock:
                // TouchLockService reads this when unlocking: true keeps 1122 off after
                // stopForeground removes it.
                AppTouchLock.preferences.edit().putBoolean("prefStopNotifOnUnlock", stopNotifOnUnlockCheckBox.isChecked()).commit();
                break;
            case R.id.viewToggleService:
                // Flips prefNotifOn, reads it back and syncs the notification and the button with
                // the stored value. For example, false becomes true, 1122 is posted and the button
                // offers Stop Notification.
                boolean wasNotifOn = AppTouchLock.preferences.getBoolean("prefNotifOn", false);

                AppTouchLock.preferences.edit().putBoolean("prefNotifOn", !wasNotifOn).commit();

                if (!AppTouchLock.preferences.getBoolean("prefNotifOn", false)) {
                    NotificationHelper.getManager().cancel(1122);
                    toggleIcon.setImageResource(R.drawable.icn_start);
                    toggleServiceText.setText("Start Notification");
                } else {
                    NotificationHelper.getManager().notify(1122, NotificationHelper.buildNotification(getApplicationContext()));
                    toggleIcon.setImageResource(R.drawable.icn_stop);
                    toggleServiceText.setText("Stop Notification");
                }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bar colors need API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
            window.setNavigationBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        setContentView(R.layout.main_activity);

        // The layout's own header stands in for the action bar, which is recolored and then
        // hidden.
        RelativeLayout headerView = this.findViewById(R.id.viewHeader);

        ActionBar actionBar = this.getActionBar();

        headerView.setVisibility(View.VISIBLE);

        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
            actionBar.hide();
        }

        // Every control sends its taps to onClick, which tells them apart by view id.
        showToastCheckBox = findViewById(R.id.chkShowToast);
        showToastCheckBox.setOnClickListener(this);
        autoStartCheckBox = findViewById(R.id.chkAutoStart);
        autoStartCheckBox.setOnClickListener(this);
        hideStatusIconCheckBox = findViewById(R.id.chkHideStatusBarIcon);
        hideStatusIconCheckBox.setOnClickListener(this);
        stopNotifOnUnlockCheckBox = findViewById(R.id.chkStopNotifOnUnlock);
        stopNotifOnUnlockCheckBox.setOnClickListener(this);
        toggleServiceText = this.findViewById(R.id.txtToggleService);
        toggleIcon = this.findViewById(R.id.imgToggleService);
        toggleServiceView = this.findViewById(R.id.viewToggleService);
        toggleServiceView.setOnClickListener(this);
        createShortcutView = this.findViewById(R.id.viewCreateShortcut);
        createShortcutView.setOnClickListener(this);

        // Auto-start and toasts default to true, the others to false; the toast default matches
        // ServiceReceiver's read.
        autoStartCheckBox.setChecked(AppTouchLock.preferences.getBoolean("prefAutoStart", true));
        hideStatusIconCheckBox.setChecked(AppTouchLock.preferences.getBoolean("prefHideStatusIcon", false));
        stopNotifOnUnlockCheckBox.setChecked(AppTouchLock.preferences.getBoolean("prefStopNotifOnUnlock", false));
        showToastCheckBox.setChecked(AppTouchLock.preferences.getBoolean("prefShowToast", true));

        // The prompt appears at launch as well as on each click.
        showOverlayPermissionDialog();

        // Same sync as the toggle in onClick, so the notification and the button match prefNotifOn
        // whenever the screen opens.
        if (!AppTouchLock.preferences.getBoolean("prefNotifOn", false)) {
            NotificationHelper.getManager().cancel(1122);
            toggleIcon.setImageResource(R.drawable.icn_start);
            toggleServiceText.setText("Start Notification");
        } else {
            NotificationHelper.getManager().notify(1122, NotificationHelper.buildNotification(getApplicationContext()));
            toggleIcon.setImageResource(R.drawable.icn_stop);
            toggleServiceText.setText("Stop Notification");
        }

        // Periodic job id 1 runs every 1000 * 60 * 60 * 24 = 86,400,000 ms (one day), only on a
        // non-roaming network, and persists across reboots.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JobScheduler jobScheduler = (JobScheduler) AppTouchLock.appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);

            JobInfo jobInfo = new JobInfo.Builder(1, new ComponentName(AppTouchLock.appContext, SchedulingService.class))
                    .setPeriodic(1000 * 60 * 60 * 24)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NOT_ROAMING)
                    .setPersisted(true)
                    .build();


            // Cancelling and then scheduling replaces any job with id 1 left from an earlier
            // launch.
            jobScheduler.cancel(jobInfo.getId());
            jobScheduler.schedule(jobInfo);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item opens the system details screen for this app's package through
        // PackageLinkHelper; returning true marks the item handled.
        PackageLinkHelper.openAppDetails(getPackageName(), this);
        return true;
    }
}
