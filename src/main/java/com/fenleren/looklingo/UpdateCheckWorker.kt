/*
 * Runs one release check as a WorkManager job by fetching the latest release, recording the check
 * time and comparing version codes with the installed app. A newer release is saved through Prefs;
 * an equal or older one clears the saved update. The notified-version mark is written after
 * notifyUpdate returns, even when it returned early for lack of permission. Any thrown error is
 * logged, and the job still ends in success.
 */
package com.fenleren.looklingo

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Background check for a new release.
 *
 * When a newer release exists it is stored as the available update and (at
 * most once per version) announced through a notification.
 */
class UpdateCheckWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val ctx = applicationContext
        return try {
            // The check time is stored only after fetchLatest returns, so a failed fetch keeps the
            // previous timestamp.
            val latest = UpdateChecker.fetchLatest()
            Prefs.setLastAutoUpdateCheck(ctx, System.currentTimeMillis())
            if (latest.versionCode > UpdateChecker.installedVersionCode(ctx)) {
                Prefs.storeAvailableUpdate(ctx, latest)
                // Example: if version 12 was last announced and 13 is found, 12 < 13, so it
                // notifies and stores 13; a later run finding 13 skips the notification.
                if (Prefs.lastNotifiedUpdateVersion(ctx) < latest.versionCode) {
                    notifyUpdate(ctx, latest)
                    Prefs.setLastNotifiedUpdateVersion(ctx, latest.versionCode)
                }
            } else {
                Prefs.clearAvailableUpdate(ctx)
            }
            Result.success()
        } catch (t: Throwable) {
            CrashLog.logThrowable("UpdateCheckWorker failed", t)
            // Report success even on failure so no retry is scheduled.
            Result.success()
        }
    }

    private fun notifyUpdate(ctx: Context, latest: UpdateInfo) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip this
        // check.
        if (Build.VERSION.SDK_INT >= 33 &&
            ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return // no notification permission

        val nm = ctx.getSystemService(NotificationManager::class.java)
        // Creating a channel whose ID already exists makes no duplicate, so doing it on every
        // notification is harmless.
        nm.createNotificationChannel(
            NotificationChannel(
            CHANNEL_UPDATES,
            ctx.getString(R.string.update_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = ctx.getString(R.string.update_channel_desc)
            setShowBadge(true)
        })

        // Tap → open the app straight on the Updates screen.
        val open = Intent(ctx, MainActivity::class.java).apply {
            action = MainActivity.ACTION_OPEN_UPDATES
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pending = PendingIntent.getActivity(
            ctx, 41, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = Notification.Builder(ctx, CHANNEL_UPDATES)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ctx.getColor(R.color.accent))
            .setContentTitle(ctx.getString(R.string.update_notification_title, latest.versionName))
            .setContentText(ctx.getString(R.string.update_notification_text))
            .setStyle(
                Notification.BigTextStyle().bigText(
                    ctx.getString(R.string.update_notification_big, latest.versionName)
                )
            )
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()

        // The fixed ID makes a newer update notification replace an earlier one instead of
        // stacking.
        nm.notify(NOTIFICATION_ID, notification)
    }

    companion object {
        const val CHANNEL_UPDATES = "updates"
        const val NOTIFICATION_ID = 40
    }
}
