/*
 * Two Robolectric checks of the app as built. One resolves the launcher activity that the manifest
 * declares, launches it, and lets the main looper run for two simulated seconds. It then renders
 * the window into target/screen.png and expects MainActivity. The other needs a debuggable build
 * and checks that CrashLog writes to its log file. Native graphics mode makes drawing produce real
 * pixels, and the qualifiers fix the screen at 411×860 dp, xhdpi.
 */
package com.fenleren.looklingo

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app in its host: launches the manifest's launcher activity under Robolectric with
 * the app's real classes, lets it settle and writes a PNG of its screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h860dp-xhdpi")
class AppHost {

    @Test
    fun startsLauncherActivity() {
        val app = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // resolveActivity gives null when nothing matches, so the !! fails the test at once if no
        // launcher activity is declared.
        val component = app.packageManager.resolveActivity(launch, 0)!!.activityInfo
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(component.name) as Class<out Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        // idleFor advances the looper clock as well as running tasks, so work posted with delays
        // of up to two seconds also runs before the capture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        val screen = activity.window.decorView
        // The bitmap takes the decor view's laid-out size: 411×860 dp at the 2× xhdpi density
        // gives 822×1720 pixels when the window fills the screen.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // PNG is lossless, so the quality argument of 100 changes nothing; the path is relative to
        // the test's working directory.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertEquals(MainActivity::class.java, activity.javaClass)
    }

    @Test
    fun debugBuildWritesTheDiagnosticLog() {
        val app = RuntimeEnvironment.getApplication()
        // The log is checked only in a debuggable build.
        assertTrue(app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
        CrashLog.log("diagnostic marker")
        // The log is opened once, at the first app start of this process.
        val file = CrashLog::class.java.getDeclaredField("logFile").apply { isAccessible = true }.get(null) as File
        assertEquals("looklingo-log.txt", file.name)
        // Both the line written when the log opens and the marker must be present, so opening and
        // appending are both checked.
        assertTrue(file.readText().let { it.contains("log opened") && it.contains("diagnostic marker") })
    }
}
