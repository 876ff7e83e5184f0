/*
 * Appends timestamped diagnostic lines and uncaught-exception stack traces to a file, and echoes
 * each line to logcat, only in debuggable builds. install must run first: it picks the file, sets
 * enabled and chains a default uncaught-exception handler. Until then, or if no file is writable,
 * log and logThrowable return at once. All file access goes through one lock.
 */
package com.fenleren.looklingo

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Lightweight persistent crash/diagnostic log. Writes to
 * `<externalMediaDirs[0]>/looklingo-log.txt`, falling back to the app's files dir.
 * Entirely inert in non-debuggable builds.
 */
object CrashLog {

    private const val TAG = "LookLingo"
    private const val FILE_NAME = "looklingo-log.txt"
    /**
     * The size cap is checked before each append: once the file exceeds 524288 bytes it is
     * deleted, and the next line starts a fresh file.
     */
    private const val MAX_BYTES = 512 * 1024L

    @Volatile private var appContext: Context? = null
    @Volatile private var logFile: File? = null
    @Volatile private var enabled = false
    private val lock = Any()

    fun install(context: Context) {
        val app = context.applicationContext
        val debuggable = (app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        if (!debuggable) return

        synchronized(lock) {
            // A repeat install after a successful one does nothing, so the handler is chained only
            // once.
            if (enabled) return
            appContext = app
            logFile = resolveFile(app)
            enabled = logFile != null

            val previous = Thread.getDefaultUncaughtExceptionHandler()
            // The crash is written before delegating, because the previous handler may end the
            // process; failures in that handler are swallowed.
            Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
                write("FATAL in thread ${thread.name}\n${throwable.stackTraceToString()}")
                try {
                    previous?.uncaughtException(thread, throwable)
                } catch (_: Throwable) { /* ignore */ }
            }
        }
        val versionName = try {
            app.packageManager.getPackageInfo(app.packageName, 0).versionName
        } catch (_: Throwable) {
            "?"
        }
        write("===== log opened: ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT}), app $versionName =====")
    }

    fun log(message: String) {
        if (!enabled) return
        write(message)
    }

    fun logThrowable(label: String, throwable: Throwable) {
        if (!enabled) return
        write("$label\n${throwable.stackTraceToString()}")
    }

    private fun write(message: String) {
        if (!enabled) return
        synchronized(lock) {
            try {
                val file = logFile ?: return
                if (file.length() > MAX_BYTES) file.delete()
                val stamp = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
                file.appendText("$stamp  $message\n")
            } catch (_: Throwable) {
                // never let logging itself crash the app
            }
        }
        // Logcat output happens outside the lock, and it runs even when the file write failed.
        try {
            Log.e(TAG, message)
        } catch (_: Throwable) { /* ignore */ }
    }

    /**
     * Tries the first external media directory, then the internal files directory. For each it
     * creates parent directories and appends an empty string to prove the file is writable. It
     * returns null when neither works, which leaves logging disabled.
     */
    private fun resolveFile(context: Context): File? {
        val candidates = buildList {
            try {
                context.externalMediaDirs?.firstOrNull()?.let { add(File(it, FILE_NAME)) }
            } catch (_: Throwable) { /* ignore */ }
            try {
                add(File(context.filesDir, FILE_NAME))
            } catch (_: Throwable) { /* ignore */ }
        }
        for (candidate in candidates) {
            try {
                candidate.parentFile?.mkdirs()
                candidate.appendText("") // probe writability
                return candidate
            } catch (_: Throwable) { /* try next */ }
        }
        return null
    }
}
