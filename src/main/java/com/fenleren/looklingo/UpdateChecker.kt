package com.fenleren.looklingo

import android.content.Context
import android.os.Build
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/**
 * Reads the release manifest, downloads and verifies a release, and schedules the daily
 * background check ([UpdateCheckWorker]).
 *
 * The manifest URL is the system property [URL_PROPERTY], or [DEFAULT_URL], where the stand-in
 * release server of stubs/release-server listens by default.
 */
object UpdateChecker {

    const val URL_PROPERTY = "looklingo.updateUrl"
    const val DEFAULT_URL = "http://127.0.0.1:8765/latest.json"

    const val WORK_NAME = "update_check"
    private const val TIMEOUT_MS = 15_000

    /**
     * GETs and parses the release manifest. Throws on an HTTP error or a bad manifest; publishedAt
     * and notes may be absent or null.
     */
    fun fetchLatest(): UpdateInfo {
        val json = JSONObject(get(System.getProperty(URL_PROPERTY) ?: DEFAULT_URL) {
            it.bufferedReader().readText()
        })
        return UpdateInfo(
            versionCode = json.getLong("versionCode"),
            versionName = json.getString("versionName"),
            apkUrl = json.getString("apkUrl"),
            sha256 = json.getString("sha256"),
            sizeBytes = json.getLong("sizeBytes"),
            publishedAt = if (json.isNull("publishedAt")) null else json.getString("publishedAt"),
            notes = if (json.isNull("notes")) null else json.getString("notes"),
        )
    }

    fun installedVersionCode(context: Context): Long {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        @Suppress("DEPRECATION")
        return if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
    }

    /**
     * Downloads [info]'s apkUrl into the cache dir's updates/ folder (the FileProvider path),
     * calling [onProgress] with each new percentage, and checks the file's size and SHA-256
     * against the manifest. Blocks, so it must run off the main thread; onProgress runs on the
     * caller's thread. On any failure, a mismatch included, the file is deleted and the error
     * thrown.
     */
    fun download(context: Context, info: UpdateInfo, onProgress: (Int) -> Unit): File {
        val file = File(File(context.cacheDir, "updates").apply { mkdirs() }, "update.apk")
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            get(info.apkUrl) { input ->
                file.outputStream().use { out ->
                    val buffer = ByteArray(64 * 1024)
                    var done = 0L
                    var percent = -1
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        out.write(buffer, 0, n)
                        digest.update(buffer, 0, n)
                        done += n
                        val now = if (info.sizeBytes > 0) minOf(100L, done * 100 / info.sizeBytes).toInt() else 0
                        if (now != percent) {
                            percent = now
                            onProgress(now)
                        }
                    }
                }
            }
            val sha = digest.digest().joinToString("") { "%02x".format(it) }
            if (file.length() != info.sizeBytes || !sha.equals(info.sha256, ignoreCase = true)) {
                throw IOException("Download does not match the manifest")
            }
            return file
        } catch (t: Throwable) {
            file.delete()
            throw t
        }
    }

    /**
     * Keeps the daily [UpdateCheckWorker] enqueued as unique periodic work while the update auto
     * check is on (an existing one is kept), and cancels it when the setting is off.
     */
    fun schedule(context: Context) {
        val workManager = WorkManager.getInstance(context)
        if (Prefs.updateAutoCheck(context)) {
            workManager.enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(UpdateCheckWorker::class.java, 1, TimeUnit.DAYS).build()
            )
        } else {
            workManager.cancelUniqueWork(WORK_NAME)
        }
    }

    /** GETs [url] and hands the body to [read]; throws on a status other than 200. */
    private fun <T> get(url: String, read: (InputStream) -> T): T {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            val code = connection.responseCode
            if (code != HttpURLConnection.HTTP_OK) throw IOException("HTTP $code from $url")
            return connection.inputStream.use(read)
        } finally {
            connection.disconnect()
        }
    }
}
