/*
 * Runs as a foreground service that keeps a clipboard listener registered while alerts are
 * enabled. onCreate fetches the system services, creates both notification channels and registers
 * the listener. onStartCommand then promotes the service with the ongoing watch notification, or,
 * on the stop action, clears the preference and shuts down. When the clip changes while the app is
 * not in the foreground and the description is text, the listener posts an alert notification.
 * Both notifications open MainActivity through PendingIntents that differ only by request code.
 */
package com.fenleren.looklingo

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.drawable.Icon
import android.os.Build
import android.os.IBinder

/**
 * Background "new clip" notifier. When [AppVisibility] reports the app is not in
 * the foreground and a text clip appears, posts a notification whose tap opens
 * the app.
 *
 * The service only probes the clip's mime type; it never reads the clip's content.
 */
class ClipboardWatcherService : Service() {

    /**
     * Both are assigned in onCreate before the listener is registered, so the listener and
     * onDestroy can rely on them.
     */
    private lateinit var clipboard: ClipboardManager
    private lateinit var notificationManager: NotificationManager

    /**
     * Kept in a field so onDestroy can unregister the same listener instance that onCreate added.
     */
    private val clipListener = ClipboardManager.OnPrimaryClipChangedListener {
        if (!AppVisibility.isForeground && ClipboardReader.hasTextMimeType(this)) {
            showNewClipNotification()
        }
    }

    override fun onCreate() {
        super.onCreate()
        CrashLog.log("watcher service onCreate")
        clipboard = getSystemService(ClipboardManager::class.java)
        notificationManager = getSystemService(NotificationManager::class.java)
        createChannels()
        clipboard.addPrimaryClipChangedListener(clipListener)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        CrashLog.log("watcher service onStartCommand action=${intent?.action}")
        // The stop action comes from the watch notification's stop button. It turns off the
        // background-alerts preference before the service removes its notification and ends, and
        // START_NOT_STICKY keeps the system from restarting it.
        if (intent?.action == ACTION_STOP) {
            Prefs.setBackgroundAlerts(this, false)
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        // Any other start, including ACTION_START from start(), promotes the service to the
        // foreground, which a service launched with startForegroundService must do. START_STICKY
        // asks the system to recreate the service if its process is killed.
        startForegroundCompat()
        return START_STICKY
    }

    override fun onDestroy() {
        clipboard.removePrimaryClipChangedListener(clipListener)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun startForegroundCompat() {
        val notification = buildWatchNotification()
        // From API 34 the special-use foreground type is passed explicitly; older levels use the
        // two-argument form without a type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                WATCH_NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            )
        } else {
            startForeground(WATCH_NOTIFICATION_ID, notification)
        }
    }

    /**
     * Runs in onCreate before any notification is built, because a notification posted to a
     * channel that does not exist is not shown. The watch channel has low importance and no badge,
     * so the permanent notification stays quiet, while alerts use default importance with a badge.
     */
    private fun createChannels() {
        val watchChannel = NotificationChannel(
            CHANNEL_WATCH,
            getString(R.string.notification_channel_watch_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = getString(R.string.notification_channel_watch_desc)
            setShowBadge(false)
        }
        val alertChannel = NotificationChannel(
            CHANNEL_ALERTS,
            getString(R.string.notification_channel_alert_name),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = getString(R.string.notification_channel_alert_desc)
            setShowBadge(true)
        }
        notificationManager.createNotificationChannels(listOf(watchChannel, alertChannel))
    }

    private fun buildWatchNotification(): Notification {
        // The stop button is a service PendingIntent carrying ACTION_STOP, which onStartCommand
        // handles.
        val tapIntent = openAppPendingIntent(requestCode = TAP_REQUEST_CODE)
        val stopIntent = PendingIntent.getService(
            this,
            STOP_REQUEST_CODE,
            Intent(this, ClipboardWatcherService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The notification is ongoing and set to alert only once, so posting it again on later
        // starts makes no sound. Its open action reuses the tap intent.
        return Notification.Builder(this, CHANNEL_WATCH)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(getColor(R.color.accent))
            .setContentTitle(getString(R.string.notification_watch_title))
            .setContentText(getString(R.string.notification_watch_text))
            .setContentIntent(tapIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .addAction(
                Notification.Action.Builder(
                    Icon.createWithResource(this, R.drawable.ic_notification),
                    getString(R.string.notification_watch_action),
                    tapIntent
                ).build()
            )
            .addAction(
                Notification.Action.Builder(
                    Icon.createWithResource(this, R.drawable.ic_notification),
                    getString(R.string.notification_watch_stop),
                    stopIntent
                ).build()
            )
            .build()
    }

    private fun showNewClipNotification() {
        val tapIntent = openAppPendingIntent(requestCode = ALERT_REQUEST_CODE)
        val notification = Notification.Builder(this, CHANNEL_ALERTS)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(getColor(R.color.accent))
            .setContentTitle(getString(R.string.notification_alert_title))
            .setContentText(getString(R.string.notification_alert_text))
            .setStyle(Notification.BigTextStyle().bigText(getString(R.string.notification_alert_big)))
            .setContentIntent(tapIntent)
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .addAction(
                Notification.Action.Builder(
                    Icon.createWithResource(this, R.drawable.ic_notification),
                    getString(R.string.notification_watch_action),
                    tapIntent
                ).build()
            )
            .build()
        // A fixed ID makes each new text clip replace the previous alert instead of stacking them,
        // and auto-cancel removes the alert when it is tapped.
        notificationManager.notify(ALERT_NOTIFICATION_ID, notification)
    }

    /**
     * PendingIntents built from equal Intents are shared, so the distinct request codes keep the
     * watch and alert entries separate. FLAG_UPDATE_CURRENT updates an existing entry, and
     * FLAG_IMMUTABLE stops senders from altering it. NEW_TASK is needed because the activity is
     * started from a service.
     */
    private fun openAppPendingIntent(requestCode: Int): PendingIntent {
        val openApp = Intent(this, MainActivity::class.java).apply {
            action = MainActivity.ACTION_OPEN_FROM_ALERT
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        return PendingIntent.getActivity(
            this,
            requestCode,
            openApp,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    companion object {
        const val ACTION_START = "com.fenleren.looklingo.action.START_WATCHER"
        const val ACTION_STOP = "com.fenleren.looklingo.action.STOP_WATCHER"

        private const val CHANNEL_WATCH = "clipboard_watch"
        private const val CHANNEL_ALERTS = "clipboard_alerts"
        private const val WATCH_NOTIFICATION_ID = 1001
        private const val ALERT_NOTIFICATION_ID = 1002
        private const val TAP_REQUEST_CODE = 20
        private const val STOP_REQUEST_CODE = 21
        private const val ALERT_REQUEST_CODE = 30

        fun start(context: Context) {
            val intent = Intent(context, ClipboardWatcherService::class.java).setAction(ACTION_START)
            context.startForegroundService(intent)
        }

        /**
         * stop only asks the system to end the service; unlike ACTION_STOP, it leaves the
         * background-alerts preference unchanged.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, ClipboardWatcherService::class.java))
        }
    }
}
