/*
 * Drives ClipboardWatcherService under Robolectric. The first test starts it with its start
 * action, checks that its foreground notification is ongoing, and sends that notification's Stop
 * intent back to the same service. The second test changes the clipboard while AppVisibility marks
 * the app as in the foreground or away, then counts the alerts posted. Alerts are recognised only
 * by their title, so the watcher's own foreground notification never enters the count.
 */
package com.fenleren.looklingo

import android.app.Notification
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundAlertTest {

    private val app = RuntimeEnvironment.getApplication()
    private val clipboard = app.getSystemService(ClipboardManager::class.java)
    private fun alerts() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .count { it.extras.getCharSequence(Notification.EXTRA_TITLE) == app.getString(R.string.notification_alert_title) }

    @Test
    fun watcherRunsInTheForegroundAndItsStopActionTurnsAlertsOff() {
        Prefs.setBackgroundAlerts(app, true)
        val start = Intent(app, ClipboardWatcherService::class.java).setAction(ClipboardWatcherService.ACTION_START)
        // startCommand(0, 1) passes no flags and start id 1; the Stop intent later arrives as
        // start id 2 on the same instance.
        val controller = Robolectric.buildService(ClipboardWatcherService::class.java, start).create().startCommand(0, 1)
        val watch = shadowOf(controller.get()).lastForegroundNotification
        assertTrue(watch.flags and Notification.FLAG_ONGOING_EVENT != 0)
        val stop = watch.actions.first { it.title == app.getString(R.string.notification_watch_stop) }

        // The PendingIntent's saved intent goes back in as a new start command, as a tap on the
        // action would deliver it.
        controller.withIntent(shadowOf(stop.actionIntent).savedIntent).startCommand(0, 2)
        assertFalse(Prefs.backgroundAlerts(app))
        // Stopping must come from the service itself, after it has turned the setting off.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }

    @Test
    fun onlyATextClipWhileTheAppIsAwayPostsAnAlert() {
        Robolectric.setupService(ClipboardWatcherService::class.java)
        // Text copied while the app is in the foreground must not raise an alert.
        AppVisibility.isForeground = true
        clipboard.setPrimaryClip(ClipData.newPlainText("t", "Bonjour"))
        AppVisibility.isForeground = false
        // An image clip, which holds a URI and no text, must post nothing even while the app is
        // away.
        clipboard.setPrimaryClip(ClipData(ClipDescription("image", arrayOf("image/png")), ClipData.Item(Uri.parse("content://media/1"))))
        assertEquals(0, alerts())
        clipboard.setPrimaryClip(ClipData.newPlainText("t", "Bonsoir"))
        // Only this text clip, copied while the app is away, brings the count from 0 to 1.
        assertEquals(1, alerts())
    }
}
