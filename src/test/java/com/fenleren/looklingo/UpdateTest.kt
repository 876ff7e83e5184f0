/*
 * Tests update checking against a local HTTP release server that serves a generated APK. The tests
 * cover fetching the release manifest, downloading with progress and verification, the daily
 * WorkManager schedule, and the worker that stores a newer release in prefs and notifies about it
 * once. Each serve call restarts the server and points UpdateChecker.URL_PROPERTY at it. After
 * each test the server is stopped and the property is cleared, so no test reaches another's
 * server.
 */
package com.fenleren.looklingo

import android.Manifest
import android.app.NotificationManager
import androidx.core.content.FileProvider
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import org.json.JSONException
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ReleaseServer
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import kotlin.coroutines.EmptyCoroutineContext

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * 200,000 bytes whose values cycle through 0 to 255 (byte 256 wraps back to 0), so a changed
     * byte is detectable.
     */
    private val apk = File(app.cacheDir, "release.apk").apply { writeBytes(ByteArray(200_000) { it.toByte() }) }
    /**
     * Nullable so the cleanup does nothing when a test never served.
     */
    private var server: ReleaseServer? = null

    @After
    fun stopServer() {
        server?.stop()
        System.clearProperty(UpdateChecker.URL_PROPERTY)
    }

    /** Serves [apk] as version [code] and points the update URL at the stand-in's [path]. */
    private fun serve(code: Long, path: String = "latest.json") {
        server?.stop()
        // Version name is derived from the code, for example "2.0" for 2.
        server = ReleaseServer.start(apk, code, "$code.0", 0)
        System.setProperty(UpdateChecker.URL_PROPERTY, "http://127.0.0.1:${server!!.port()}/$path")
    }

    /** Runs the real worker's doWork on this thread. */
    private fun runWorker() {
        // Runs every task inline, so doWork completes on the test thread without a scheduler.
        val direct = Executor { it.run() }
        // Built by hand because the worker is constructed directly; the progress and foreground
        // updaters return futures that never complete.
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            direct, EmptyCoroutineContext, WorkManagerTaskExecutor(direct),
            (app as LookLingoApp).workManagerConfiguration.workerFactory,
            { _, _, _ -> SettableFuture.create() }, { _, _, _ -> SettableFuture.create() },
        )
        // The worker must report success on every run in these tests, including when the stored
        // update is cleared.
        assertEquals(ListenableWorker.Result.success(), UpdateCheckWorker(app, params).doWork())
    }

    @Test
    fun workerStoresAndNotifiesANewerReleaseOnceAndClearsItWhenCurrent() {
        // Without this permission the notification could not be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val nm = app.getSystemService(NotificationManager::class.java)
        serve(2)
        runWorker()
        // The worker stores exactly what fetchLatest reports for the served release.
        assertEquals(UpdateChecker.fetchLatest(), Prefs.availableUpdate(app))
        assertEquals(1, shadowOf(nm).allNotifications.size)
        nm.cancelAll()
        // The same version again must not notify a second time, but the stored update stays.
        runWorker()
        assertEquals(0, shadowOf(nm).allNotifications.size)
        assertEquals(2L, Prefs.availableUpdate(app)?.versionCode)

        // Serving version 1 makes the worker clear the stored update.
        serve(1)
        runWorker()
        assertNull(Prefs.availableUpdate(app))
    }

    @Test
    fun fetchLatestFailsOnHttpErrorBadManifestAndStoppedServer() {
        // An unknown path returns an HTTP error, which fetchLatest raises as IOException.
        serve(2, "missing")
        assertThrows(IOException::class.java) { UpdateChecker.fetchLatest() }
        // The served file now holds JSON that fetchLatest cannot accept as a manifest. The URL
        // then points at the path that serves that file, so parsing throws JSONException.
        apk.writeText("""{"versionCode": 2, "versionName": "2.0"}""")
        serve(2, "download")
        assertThrows(JSONException::class.java) { UpdateChecker.fetchLatest() }
        server!!.stop()
        // With the server stopped the connection fails, which also surfaces as IOException.
        assertThrows(IOException::class.java) { UpdateChecker.fetchLatest() }
    }

    @Test
    fun downloadVerifiesTheFileAndDeletesAChangedOne() {
        serve(2)
        val info = UpdateChecker.fetchLatest()
        // The served manifest carries no notes.
        assertNull(info.notes)
        val progress = mutableListOf<Int>()
        val file = UpdateChecker.download(app, info) { progress += it }
        assertArrayEquals(apk.readBytes(), file.readBytes())
        assertEquals(100, progress.last())
        // Progress never repeats or falls, and it ends at 100.
        assertEquals(progress.distinct().sorted(), progress)
        // getUriForFile throws for a file outside the provider's configured paths, so this checks
        // where the download is saved.
        FileProvider.getUriForFile(app, "com.fenleren.looklingo.fileprovider", file)

        // Changing the first byte after fetchLatest makes the served file differ from what info
        // describes.
        apk.writeBytes(apk.readBytes().also { it[0] = 42 })
        assertThrows(IOException::class.java) { UpdateChecker.download(app, info) {} }
        // A download that fails verification must not leave its file behind.
        assertFalse(file.exists())
    }

    @Test
    fun scheduleKeepsOneDailyCheckWhileOnAndCancelsItWhenOff() {
        val wm = WorkManager.getInstance(app)
        fun infos() = wm.getWorkInfosForUniqueWork(UpdateChecker.WORK_NAME).get()
        UpdateChecker.schedule(app)
        val first = infos().single()
        // The periodic check repeats once a day.
        assertEquals(TimeUnit.DAYS.toMillis(1), first.periodicityInfo?.repeatIntervalMillis)
        UpdateChecker.schedule(app)
        // Scheduling again keeps the existing work instead of replacing it.
        assertEquals(first.id, infos().single().id)

        Prefs.setUpdateAutoCheck(app, false)
        UpdateChecker.schedule(app)
        // With auto-check off, scheduling cancels the existing work rather than removing it, so it
        // still shows up as CANCELLED.
        assertEquals(WorkInfo.State.CANCELLED, infos().single().state)
    }
}
