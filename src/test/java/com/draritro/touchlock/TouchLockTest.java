/*
 * Exercises the app under Robolectric the way a user reaches each feature: opening MainActivity,
 * clicking its views, firing the notification's PendingIntents, opening the pinned shortcut,
 * running the daily job and sending the boot broadcast. Broadcasts are queued, so each step idles
 * the main looper before asserting. A receiver's service request is started by hand through
 * startRequestedService, which keeps one controller per test. Results are read from Robolectric
 * shadows: posted notifications, toasts, window manager views, pending jobs, pinned shortcuts and
 * started activities. Preferences are shared through AppTouchLock.preferences, so assertions read
 * them directly.
 */
package com.draritro.touchlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.draritro.touchlock.services.SchedulingService;
import com.draritro.touchlock.services.TouchLockService;
import com.draritro.touchlock.ui.MainActivity;
import com.draritro.touchlock.ui.StartLockActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Drives each job from where a user starts it, through the app as its manifest joins it.
 */
@RunWith(RobolectricTestRunner.class)
public class TouchLockTest {

    /**
     * The test asserts this is an AppTouchLock, which shows that the manifest's Application class
     * is the one in use.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void grantOverlayPermission() {
        // Every test starts with the overlay permission granted. Tests that need it missing revoke
        // it afterwards: before opening, to get the dialog, or after opening, so that only the
        // lock path sees it.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * setup() runs the activity through create, start and resume, so its startup work, such as the
     * permission dialog and the job scheduling, is done on return.
     */
    private MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Notification posted() {
        // Gives null when nothing has been posted under 1122 or when it was cancelled.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1122);
    }

    /** Opens the app, turns the notification on and returns it. */
    private Notification notificationShown() {
        // The notification is off by default, so one click turns it on.
        open().toggleServiceView.performClick();
        return posted();
    }

    private void fire(PendingIntent pendingIntent) throws Exception {
        // send() only queues the broadcast; idling the main looper delivers it, so ServiceReceiver
        // has run before the caller checks anything.
        pendingIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Kept for the life of one test, so a second start request reaches the already created service
     * instead of building another one.
     */
    private ServiceController<TouchLockService> service;

    /** Starts the service that the receiver asked for; like the system, one instance runs. */
    private TouchLockService startRequestedService() {
        // Takes the oldest recorded start request. If the receiver asked for none, the intent is
        // null and the next line fails.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(TouchLockService.class.getName(), intent.getComponent().getClassName());
        if (service == null)
            service = Robolectric.buildService(TouchLockService.class, intent).create();
        else service.withIntent(intent);
        // Delivers the intent with flags 0 and start id 1, then returns the service instance.
        return service.startCommand(0, 1).get();
    }

    private List<View> overlays() {
        // Keeps only TYPE_APPLICATION_OVERLAY views, so other windows are not counted; a
        // TYPE_PHONE overlay would also be skipped.
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(WindowManager.class));
        return windowManager.getViews().stream()
                .filter(v -> ((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                .collect(Collectors.toList());
    }

    @Test
    public void openShowsStoredSettingsAndSchedulesDailyJob() {
        MainActivity activity = open();
        assertTrue(app instanceof AppTouchLock);
        assertTrue(activity.showToastCheckBox.isChecked());
        assertTrue(activity.autoStartCheckBox.isChecked());
        assertFalse(activity.hideStatusIconCheckBox.isChecked());
        assertFalse(activity.stopNotifOnUnlockCheckBox.isChecked());
        assertEquals("Start Notification", activity.toggleServiceText.getText().toString());
        assertEquals(R.drawable.icn_start, shadowOf(activity.toggleIcon.getDrawable()).getCreatedFromResId());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Job id 1 should repeat every 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day, and
        // persist across reboots.
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(1);
        assertEquals(SchedulingService.class.getName(), job.getService().getClassName());
        assertEquals(24 * 60 * 60 * 1000L, job.getIntervalMillis());
        assertTrue(job.isPersisted());
    }

    @Test
    public void missingOverlayPermissionAsksAndOpensItsSettings() {
        // Revoked before opening, so MainActivity finds the permission missing and shows its
        // dialog.
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = open();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work queued by the click, so the started settings activity is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:com.draritro.touchlock", settings.getDataString());
    }

    @Test
    public void toggleShowsAndCancelsNotification() {
        MainActivity activity = open();
        activity.toggleServiceView.performClick();
        assertNotNull(posted());
        assertEquals("Stop Notification", activity.toggleServiceText.getText().toString());
        assertEquals(R.drawable.icn_stop, shadowOf(activity.toggleIcon.getDrawable()).getCreatedFromResId());

        activity.toggleServiceView.performClick();
        assertNull(posted());
        assertEquals("Start Notification", activity.toggleServiceText.getText().toString());
    }

    @Test
    public void checkboxesStoreTheirSettingsForTheNextLaunch() {
        MainActivity activity = open();
        // Each click flips a box, so the defaults true, true, false, false become false, false,
        // true, true.
        activity.showToastCheckBox.performClick();
        activity.autoStartCheckBox.performClick();
        activity.hideStatusIconCheckBox.performClick();
        activity.stopNotifOnUnlockCheckBox.performClick();
        assertFalse(AppTouchLock.preferences.getBoolean("prefShowToast", true));
        assertTrue(AppTouchLock.preferences.getBoolean("prefHideStatusIcon", false));
        // Hiding the icon posts nothing while the notification is off.
        assertNull(posted());

        // A second launch shows the stored state of all four boxes, including the two whose keys
        // are not read directly above.
        MainActivity again = open();
        assertFalse(again.showToastCheckBox.isChecked());
        assertFalse(again.autoStartCheckBox.isChecked());
        assertTrue(again.hideStatusIconCheckBox.isChecked());
        assertTrue(again.stopNotifOnUnlockCheckBox.isChecked());
    }

    @Test
    public void hidingStatusIconRepostsShownNotificationAtMinPriority() {
        MainActivity activity = open();
        activity.toggleServiceView.performClick();
        // Turning hide-status-icon on while the notification is shown builds it again and reposts
        // it under the same id, now at minimum priority.
        assertEquals(Notification.PRIORITY_DEFAULT, posted().priority);
        activity.hideStatusIconCheckBox.performClick();
        assertEquals(Notification.PRIORITY_MIN, posted().priority);
    }

    @Test
    public void notificationLocksAndItsUnlockActionUnlocks() throws Exception {
        Notification notification = notificationShown();
        // The content intent carries actionStartService, which sets prefServiceOn and asks for the
        // service to start.
        fire(notification.contentIntent);
        assertTrue(AppTouchLock.preferences.getBoolean("prefServiceOn", false));
        assertEquals("Touch lock activated", ShadowToast.getTextOfLatestToast());
        // The service runs in the foreground under the same id 1122 as the notification.
        assertEquals(1122, shadowOf(startRequestedService()).getLastForegroundNotificationId());
        List<View> overlays = overlays();
        assertEquals(1, overlays.size());
        // The single overlay is fully transparent and larger than the screen in both width and
        // height.
        assertEquals(0f, overlays.get(0).getAlpha(), 0f);
        DisplayMetrics screen = app.getResources().getDisplayMetrics();
        assertTrue(overlays.get(0).getLayoutParams().width > screen.widthPixels);
        assertTrue(overlays.get(0).getLayoutParams().height > screen.heightPixels);

        // actions[0] is the only action, "Unlock", which carries actionStopService.
        fire(notification.actions[0].actionIntent);
        assertFalse(AppTouchLock.preferences.getBoolean("prefServiceOn", true));
        assertEquals("Touch lock deactivated", ShadowToast.getTextOfLatestToast());
        // The stop request reaches the same controller, and the service stops itself and removes
        // its overlay.
        assertTrue(shadowOf(startRequestedService()).isStoppedBySelf());
        assertTrue(overlays().isEmpty());
        // Stop-on-unlock is off by default, so the notification stays posted.
        assertNotNull(posted());
    }

    @Test
    public void lockBelowApi26ShowsAnOverlayThatTakesTouches() throws Exception {
        fire(notificationShown().contentIntent);
        // SDK_INT is lowered to 25 only while the service starts. The finally block sets it back
        // to VANILLA_ICE_CREAM, so the change does not reach later tests even if the start throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        TouchLockService locked;
        try {
            locked = startRequestedService();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(WindowManager.class));
        // Checked on the full window list, because overlays() filters by TYPE_APPLICATION_OVERLAY
        // and would not count a TYPE_PHONE view.
        assertTrue(windowManager.getViews().contains(locked.overlayView));
        assertEquals(WindowManager.LayoutParams.TYPE_PHONE, ((WindowManager.LayoutParams) locked.overlayView.getLayoutParams()).type);
    }

    @Test
    public void lockWithoutToastOrOverlayPermission() throws Exception {
        MainActivity activity = open();
        // With the toast setting off, the activation toast is not shown, so the one toast counted
        // below must be the permission message.
        activity.showToastCheckBox.performClick();
        activity.toggleServiceView.performClick();
        // Revoked after the activity has opened, so no dialog appears and only the service meets
        // the missing permission.
        ShadowSettings.setCanDrawOverlays(false);
        fire(posted().contentIntent);
        startRequestedService();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.txt_floatingPermission), ShadowToast.getTextOfLatestToast());
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void unlockKeepsNotificationOffWhenStopOnUnlockTicked() throws Exception {
        MainActivity activity = open();
        // Ticked before the notification is turned on; after unlocking, the notification is
        // expected to be cancelled.
        activity.stopNotifOnUnlockCheckBox.performClick();
        activity.toggleServiceView.performClick();
        Notification notification = posted();
        fire(notification.contentIntent);
        startRequestedService();
        fire(notification.actions[0].actionIntent);
        assertTrue(shadowOf(startRequestedService()).isStoppedBySelf());
        assertNull(posted());
    }

    @Test
    public void rotationWhileLockedLeavesOneOverlay() throws Exception {
        fire(notificationShown().contentIntent);
        // An empty Configuration simulates rotation. The count stays 1, so the overlay is not
        // duplicated on a configuration change.
        startRequestedService().onConfigurationChanged(new Configuration());
        assertEquals(1, overlays().size());
    }

    @Test
    public void shortcutOpensStartLockActivityWhichLocks() {
        open().createShortcutView.performClick();
        // Robolectric's ShortcutManager records pin requests, and pinning counts as supported
        // unless a test turns it off, as the next test does.
        List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("Start Lock", pinned.get(0).getShortLabel().toString());
        Intent intent = pinned.get(0).getIntent();
        assertEquals(StartLockActivity.class.getName(), intent.getComponent().getClassName());

        // The pinned intent carries the shortcut_url extra that StartLockActivity forwards. Idling
        // delivers its broadcast, and the activity finishes right away.
        StartLockActivity started = Robolectric.buildActivity(StartLockActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(started.isFinishing());
        assertTrue(AppTouchLock.preferences.getBoolean("prefServiceOn", false));
        assertEquals("Touch lock activated", ShadowToast.getTextOfLatestToast());
        startRequestedService();
        assertEquals(1, overlays().size());
    }

    @Test
    public void shortcutUnsupportedToasts() {
        // On API 26 and above, ShortcutSupport reads isRequestPinShortcutSupported, so forcing it
        // false takes the unsupported branch.
        shadowOf(app.getSystemService(ShortcutManager.class)).setIsRequestPinShortcutSupported(false);
        open().createShortcutView.performClick();
        assertEquals("Shortcut option not available on your phone.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dailyJobPostsOnlyWhileNotificationOn() {
        SchedulingService job = Robolectric.buildService(SchedulingService.class).create().get();
        // On the first run prefNotifOn still has its default, and nothing is posted. commit()
        // writes synchronously, so the second run sees true.
        job.onStartJob(null);
        assertNull(posted());
        AppTouchLock.preferences.edit().putBoolean("prefNotifOn", true).commit();
        job.onStartJob(null);
        assertNotNull(posted());
    }

    @Test
    public void bootPostsNotificationOnlyWithAutoStart() {
        // BootReceiver posts only when both prefNotifOn and prefAutoStart are true. Here auto
        // start is off, so the first boot posts nothing.
        AppTouchLock.preferences.edit().putBoolean("prefNotifOn", true).putBoolean("prefAutoStart", false).commit();
        // The boot action reaches BootReceiver through its manifest registration, and idling
        // delivers it.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(posted());
        AppTouchLock.preferences.edit().putBoolean("prefAutoStart", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(posted());
    }

    @Test
    public void optionsItemOpensAppDetails() {
        MainActivity activity = open();
        // An item with the default RoboMenuItem values is enough for the activity to open the app
        // details screen of its own package.
        activity.onOptionsItemSelected(new RoboMenuItem());
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.draritro.touchlock", details.getDataString());
    }
}
