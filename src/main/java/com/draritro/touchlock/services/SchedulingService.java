/*
 * Daily job, scheduled by MainActivity, that reposts notification 1122 while the notification is
 * switched on.
 */
package com.draritro.touchlock.services;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.draritro.touchlock.AppTouchLock;

import unnamed.NotificationHelper;

public class SchedulingService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        if (AppTouchLock.preferences.getBoolean("prefNotifOn", false))
            NotificationHelper.getManager().notify(1122, NotificationHelper.buildNotification(getApplicationContext()));

        // false: the work finished synchronously, so the job is complete.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // false: the job is not retried if it is stopped early.
        return false;
    }
}
