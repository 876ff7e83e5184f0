/*
 * Robolectric tests of MainActivity against the app's real classes. Each test opens the activity
 * through an ActivityController, drives it by tapping visible text, and reads back the joined text
 * of the visible views. The clipboard is the shadowed system one, and DenyingClipboard can make
 * its reads throw. Work the activity does on another thread is awaited with waitUntil, which pumps
 * the main looper between short sleeps. The update tests point UpdateChecker at a local
 * ReleaseServer through its URL system property; system properties are JVM-wide, so they clear it
 * again.
 */
package com.fenleren.looklingo

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.os.PersistableBundle
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.core.content.FileProvider
import ReleaseServer
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowClipboardManager
import org.robolectric.shadows.ShadowToast

/** Lets a test make every clipboard read throw, as Android does for an app that may not read it. */
@Implements(ClipboardManager::class)
class DenyingClipboard : ShadowClipboardManager() {
    /**
     * Only the description read is overridden; it throws while deny is set and otherwise answers
     * as the normal shadow does.
     */
    @Implementation
    override fun getPrimaryClipDescription(): ClipDescription? =
        if (deny) throw SecurityException("denied") else super.getPrimaryClipDescription()

    companion object {
        // Kept in the companion so a test can switch it without a handle on the shadow instance;
        // because it is global, it has to be reset after each test.
        var deny = false
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DenyingClipboard::class])
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val clipboard = app.getSystemService(ClipboardManager::class.java)

    /**
     * Runs after every test, failed ones included, so a test that stops midway with deny set
     * cannot break the next test's clipboard reads.
     */
    @After
    fun allowClipboard() {
        DenyingClipboard.deny = false
    }

    /**
     * Runs only the main-looper tasks already due, without moving the clock; delayed tasks need
     * idleFor.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * With onboarded left true the walkthrough is marked done first, so the activity opens on its
     * main screen and receives focus straight away.
     */
    private fun open(intent: Intent? = null, onboarded: Boolean = true): ActivityController<MainActivity> {
        if (onboarded) Prefs.setOnboarded(app)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup().windowFocusChanged(true)
        idle()
        return controller
    }

    /** The clipboard stamps each clip with the current time. */
    private fun copy(text: String) {
        // Moving the clock a second first gives each copy a later stamp than the clip before it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        clipboard.setPrimaryClip(ClipData.newPlainText("t", text))
    }

    /**
     * Walks the tree depth first and stops at any view that isn't VISIBLE, so text inside a hidden
     * or gone container never counts as on screen.
     */
    private fun shown(view: View): List<View> =
        if (view.visibility != View.VISIBLE) emptyList()
        else listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { shown(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Gives one line per TextView in tree order, so searching for French followed by a newline
     * needs a view whose text ends in French and has another view after it.
     */
    private fun Activity.screen() = shown(window.decorView).filterIsInstance<TextView>().joinToString("\n") { it.text }

    /**
     * Switch extends TextView, so switch labels can be found and tapped too; first throws
     * NoSuchElementException when no visible view has exactly that text.
     */
    private fun Activity.find(label: String) = shown(window.decorView).filterIsInstance<TextView>().first { it.text.toString() == label }

    private fun Activity.tap(label: String) {
        find(label).performClick()
        idle()
    }

    /** Runs the main looper until [done], giving the activity's worker thread time. */
    private fun waitUntil(done: () -> Boolean) {
        // Up to 400 rounds with a 10 ms sleep each, about four seconds of real time, before giving
        // up.
        repeat(400) {
            idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    @Test
    fun newClipIsTranslatedOnOpenAndTheSameClipNotAgain() {
        copy("Je voudrais réserver une table pour deux personnes ce soir.")
        Prefs.setOnboarded(app)
        // Built without a focus change, so the activity is resumed but has not yet read the clip
        // copied above.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        idle()
        // Android gives the clipboard only to the focused window, so the read waits for focus.
        assertTrue(activity.screen().contains(app.getString(R.string.empty_title)))
        controller.windowFocusChanged(true)
        idle()
        assertTrue(activity.screen().contains("French\n"))
        assertTrue(activity.screen().contains("[fr→en] Je voudrais"))
        assertTrue(activity.screen().contains("Translated into English"))

        // A new request would now translate into Spanish.
        LanguageRouting.setTarget(app, "es")
        // A stop and restart with the clip unchanged must leave the fr→en result in place rather
        // than translating again, even though the target is now Spanish.
        controller.pause().stop().restart().start().resume().windowFocusChanged(true)
        idle()
        assertTrue(activity.screen().contains("[fr→en] Je voudrais"))
        // The Check button reads the clip whatever its age.
        activity.tap(app.getString(R.string.btn_check))
        assertTrue(activity.screen().contains("[fr→es] Je voudrais"))

        // The sentence is 66 characters, so 70 repeats make 4,620 characters, which the test
        // expects to be cut short with the truncation note shown.
        copy("Ich möchte heute Abend einen Tisch für zwei Personen reservieren. ".repeat(70))
        controller.pause().stop().restart().start().resume().windowFocusChanged(true)
        idle()
        assertTrue(activity.screen().contains("[de→es] Ich möchte"))
        assertTrue(activity.screen().contains(app.getString(R.string.truncated_note)))
    }

    @Test
    fun clipsThatAreNotTranslatedShowTheirOwnMessages() {
        val activity = open().get()
        val check = app.getString(R.string.btn_check)

        // Set without copy(), so the clock does not move; the EXTRA_IS_SENSITIVE flag in the
        // description's extras must keep the text itself off the screen.
        clipboard.setPrimaryClip(ClipData.newPlainText("p", "hunter2").apply {
            description.extras = PersistableBundle().apply { putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true) }
        })
        activity.tap(check)
        assertTrue(activity.screen().contains(app.getString(R.string.ignored_sensitive_body)))
        assertFalse(activity.screen().contains("hunter2"))

        // The clip's only MIME type is image/png and its item holds a URI, not text.
        clipboard.setPrimaryClip(ClipData(ClipDescription("image", arrayOf("image/png")), ClipData.Item(Uri.parse("content://media/1"))))
        activity.tap(check)
        assertTrue(activity.screen().contains(app.getString(R.string.ignored_no_text_body)))

        // While deny is set the Check button's read throws SecurityException, which the screen
        // reports as a clipboard access error.
        DenyingClipboard.deny = true
        activity.tap(check)
        assertTrue(activity.screen().contains(app.getString(R.string.error_clipboard_access)))
        DenyingClipboard.deny = false

        copy("The weather is lovely today, so we will walk in the park.")
        activity.tap(check)
        // English text gives the message for a language the user already knows, with English as
        // the argument the expected message is formatted with.
        assertTrue(activity.screen().contains(app.getString(R.string.known_same_body, "English")))

        // Digits and punctuation only, so there is no language to detect.
        copy("12345 !!")
        activity.tap(check)
        assertTrue(activity.screen().contains(app.getString(R.string.error_unknown_language)))

        // A Basque sentence, which the test expects to be detected but not offered for
        // translation.
        copy("Gaur goizean lagunekin mendira joan gara eta oso ondo pasatu dugu elkarrekin.")
        activity.tap(check)
        assertTrue(activity.screen().contains(app.getString(R.string.error_unsupported)))
    }

    @Test
    fun alertTapOpensTheAppWithTranslationAndPinyin() {
        // With auto check off, the screen the test waits for has to arrive through the alert's
        // intent.
        Prefs.setAutoCheck(app, false)
        val controller = open()
        // Stopping the activity is what marks the app as away, which the watcher needs before it
        // posts an alert.
        controller.pause().stop()
        assertFalse(AppVisibility.isForeground)
        Robolectric.setupService(ClipboardWatcherService::class.java)
        copy("你好世界")

        val alert = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .first { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() == app.getString(R.string.notification_alert_title) }
        // The alert's content PendingIntent is delivered as a new intent to the same stopped
        // activity, which is then brought back to the foreground and focused.
        controller.newIntent(shadowOf(alert.contentIntent).savedIntent)
            .restart().start().resume().windowFocusChanged(true)
        val activity = controller.get()
        // The pinyin arrives from the activity's worker thread, so the test polls instead of
        // idling once.
        waitUntil { activity.screen().contains("nǐ hǎo") }
        assertTrue(activity.screen().contains("[zh→en] 你好世界"))
    }

    @Test
    fun walkthroughChoicesOutliveARestart() {
        // With onboarded=false the walkthrough is not marked done beforehand, so both opens depend
        // on the walkthrough saving its own choices.
        val first = open(onboarded = false)
        val activity = first.get()
        activity.tap("Spanish")
        activity.tap(app.getString(R.string.walkthrough_continue))
        activity.tap("French")
        activity.tap(app.getString(R.string.walkthrough_continue))
        activity.tap(app.getString(R.string.walkthrough_finish))
        // The screen text is the failure message, to show what was on screen in place of the Check
        // button.
        assertTrue(activity.screen(), activity.screen().contains(app.getString(R.string.btn_check)))
        first.pause().stop().destroy()

        // A fresh activity must skip the walkthrough and show the saved target and known
        // languages.
        val again = open(onboarded = false).get()
        assertTrue(again.screen().contains(app.getString(R.string.settings_target, "Spanish")))
        assertTrue(again.screen().contains(app.getString(R.string.settings_known, "French")))
    }

    @Test
    fun testPopupAndPopupSwitchReachTheService() {
        val activity = open().get()
        // No accessibility service is connected yet, so the test popup can only show a toast
        // asking for it to be enabled.
        activity.tap(app.getString(R.string.setup_test_popup))
        assertEquals(app.getString(R.string.toast_enable_accessibility), ShadowToast.getTextOfLatestToast())

        val service = Robolectric.setupService(TranslateAccessibilityService::class.java)
        // onServiceConnected is a callback the system makes, so the test invokes it by reflection;
        // the private overlay field is read the same way to inspect what the popup shows.
        TranslateAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        val overlay = TranslateAccessibilityService::class.java.getDeclaredField("overlay")
            .apply { isAccessible = true }.get(service) as PopupOverlay
        activity.tap(app.getString(R.string.setup_test_popup))
        assertTrue(overlay.currentContent() is PopupContent.Result)

        // The setup card's step 2 turns the popup on, so Copy test shows a clip copied within its delay.
        val popup = app.getString(R.string.settings_popup)
        // The step 2 button both starts the overlay permission screen and turns the popup setting
        // on, and the Switch mirrors that setting.
        activity.tap(app.getString(R.string.setup_enable_popup))
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivity.action)
        assertTrue(Prefs.popupEnabled(app) && (activity.find(popup) as Switch).isChecked)
        activity.tap(app.getString(R.string.settings_copy_test))
        val spanish = "Me gustaría reservar una mesa para dos personas esta noche."
        clipboard.setPrimaryClip(ClipData.newPlainText("t", spanish))
        // Stamps the clip with the current time so that it falls within Copy test's delay.
        clipboard.primaryClipDescription!!.setTimestamp(System.currentTimeMillis())
        // Six simulated seconds let any delayed work posted by Copy test run before the overlay is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        focusProbeWindow(app)
        idle()
        assertEquals("[es→en] $spanish", (overlay.currentContent() as PopupContent.Result).translation)

        // Turning the switch off must also clear what the overlay shows; the second tap is checked
        // only against the setting.
        activity.tap(popup)
        assertFalse(Prefs.popupEnabled(app))
        assertNull(overlay.currentContent())
        activity.tap(popup)
        assertTrue(Prefs.popupEnabled(app))
    }

    @Test
    fun backgroundAlertsStartTheWatcherOrTurnBackOffWhenRefused() {
        val controller = open()
        val activity = controller.get()
        val alerts = activity.find(app.getString(R.string.settings_background)) as Switch

        // Without the notification permission the tap asks for POST_NOTIFICATIONS rather than
        // starting the watcher.
        activity.tap(app.getString(R.string.settings_background))
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        // The denial is fed back by hand with the request code the activity used, because the
        // shadow records the request but never answers it.
        activity.onRequestPermissionsResult(
            shadowOf(activity).lastRequestedPermission.requestCode,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            intArrayOf(PackageManager.PERMISSION_DENIED)
        )
        assertFalse(alerts.isChecked || Prefs.backgroundAlerts(app))
        assertNull(shadowOf(app).nextStartedService)

        // Once the permission is granted, the same tap turns alerts on at once and starts the
        // watcher with its start action.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.tap(app.getString(R.string.settings_background))
        assertTrue(alerts.isChecked && Prefs.backgroundAlerts(app))
        assertEquals(ClipboardWatcherService.ACTION_START, shadowOf(app).nextStartedService.action)

        // The notification's Stop action turns the setting off; the switch follows on resume.
        Prefs.setBackgroundAlerts(app, false)
        controller.pause().resume()
        assertFalse(alerts.isChecked)
    }

    @Test
    fun updateNotificationOpensTheStoredUpdate() {
        // sha256 "00" has two hex digits where a SHA-256 digest has 64, and sizeBytes is 10, so
        // even a finished download would fail UpdateChecker.download's check; the port-1 URL is
        // expected to fail before that point.
        Prefs.storeAvailableUpdate(app, UpdateInfo(2, "2.0", "http://127.0.0.1:1/app.apk", "00", 10, "2025-01-02", "Faster popup"))
        // Opening with ACTION_OPEN_UPDATES must show the stored update's version, date and notes
        // and scroll to them.
        val activity = open(Intent(MainActivity.ACTION_OPEN_UPDATES)).get()
        val screen = activity.screen()
        assertTrue(screen.contains(app.getString(R.string.update_available, "2.0")))
        assertTrue(screen.contains("2025-01-02") && screen.contains("Faster popup"))
        // The first child of the content frame is the scrolling container; a positive scrollY
        // means the activity has scrolled down to the update section.
        assertTrue((activity.window.decorView.findViewById<View>(android.R.id.content) as ViewGroup)
            .getChildAt(0).scrollY > 0)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        activity.tap(app.getString(R.string.update_download_install))
        // The download runs off the main thread, so the test polls for the error text.
        waitUntil { activity.screen().contains(app.getString(R.string.update_download_error)) }
    }

    /** FileProvider keeps each authority's roots in a static cache, while every test has its own data dir. */
    private fun clearFileProviderCache() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

    @Test
    fun checkNowFindsAReleaseInstallsItAndLaterClearsIt() {
        // Cleared before and after the test, so that FileProvider never serves roots built for
        // another test's data directory.
        clearFileProviderCache()
        // 100,000 bytes counting up through toByte and wrapping every 256, so a wrong or partial
        // copy shows up in the byte comparison later.
        val apk = File(app.cacheDir, "release.apk").apply { writeBytes(ByteArray(100_000) { it.toByte() }) }
        // The manifest is expected to offer versionCode 2, named 2.0; the URL property then sends
        // UpdateChecker.fetchLatest, which reads the property on every call, to this server.
        var server = ReleaseServer.start(apk, 2, "2.0", 0)
        System.setProperty(UpdateChecker.URL_PROPERTY, "http://127.0.0.1:${server.port()}/latest.json")
        try {
            val activity = open().get()
            activity.tap(app.getString(R.string.update_check_now))
            waitUntil { activity.screen().contains(app.getString(R.string.update_download_install)) }
            assertEquals(2L, Prefs.availableUpdate(app)?.versionCode)
            // Exactly one line may carry the available-update text, so the check's result must not
            // appear twice.
            assertEquals(1, activity.screen().split("\n").count { it == app.getString(R.string.update_available, "2.0") })

            // Not allowed to install packages: the app says so and opens that setting.
            shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
            activity.tap(app.getString(R.string.update_download_install))
            assertTrue(activity.screen().contains(app.getString(R.string.update_install_blocked)))
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)

            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            activity.tap(app.getString(R.string.update_download_install))
            // The install intent is started only after the download finishes on a worker thread,
            // so the test polls for any started activity.
            waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
            val install = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("application/vnd.android.package-archive", install.type)
            assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            // The APK is handed over as a content URI from the app's FileProvider authority, with
            // read permission granted, rather than as a file path.
            assertEquals("com.fenleren.looklingo.fileprovider", install.data!!.authority)
            // UpdateChecker.download writes update.apk into cacheDir/updates; it must be the only
            // file there and byte-for-byte the served file, as its size and SHA-256 checks also
            // required.
            assertArrayEquals(apk.readBytes(), File(app.cacheDir, "updates").listFiles()!!.single().readBytes())

            server.stop()
            // Restarted on the same port so the URL property still reaches it, now offering
            // versionCode 1, which the installed app is expected to be at or above.
            server = ReleaseServer.start(apk, 1, "1.0", server.port())
            // Moves the last manual check a minute back so that this second tap is not throttled,
            // unlike the immediate retry in the next test.
            Prefs.setLastManualUpdateCheck(app, System.currentTimeMillis() - 60_000)
            activity.tap(app.getString(R.string.update_check_now))
            waitUntil { activity.screen().contains(app.getString(R.string.update_up_to_date)) }
            // An up-to-date answer must drop the stored update and its install button.
            assertNull(Prefs.availableUpdate(app))
            assertFalse(activity.screen().contains(app.getString(R.string.update_download_install)))
        } finally {
            clearFileProviderCache()
            server.stop()
            System.clearProperty(UpdateChecker.URL_PROPERTY)
        }
    }

    @Test
    fun checkNowReportsAFailureAndIsThrottled() {
        // Port 1 on the loopback address is expected to refuse the connection, which makes
        // fetchLatest throw.
        System.setProperty(UpdateChecker.URL_PROPERTY, "http://127.0.0.1:1/latest.json")
        val activity = open().get()
        activity.tap(app.getString(R.string.update_check_now))
        waitUntil { activity.screen().contains(app.getString(R.string.update_error)) }

        // The second tap comes straight after the failed check, so it is refused as throttled
        // without a new fetch.
        activity.tap(app.getString(R.string.update_check_now))
        assertTrue(activity.screen().contains(app.getString(R.string.update_throttled)))
        System.clearProperty(UpdateChecker.URL_PROPERTY)
    }
}
