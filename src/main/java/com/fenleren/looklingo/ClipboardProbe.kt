package com.fenleren.looklingo

import android.accessibilityservice.AccessibilityService
import android.graphics.PixelFormat
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.WindowManager

/**
 * Reads the clipboard for the accessibility service. Android 10 and later give the clipboard only
 * to the app whose window has input focus, so there the probe adds a focusable 1-pixel
 * accessibility overlay window, reads once that window has focus and removes it again. Where the
 * window cannot be added, the clipboard is read at once. Called on the main thread, and the result
 * is delivered on the main thread.
 */
class ClipboardProbe(private val service: AccessibilityService) {

    private val windowManager: WindowManager? = service.getSystemService(WindowManager::class.java)
    /** The probe window while a read waits for focus; null when no read is pending. */
    private var probeWindow: View? = null
    private var pending: ((ClipboardReader.Result) -> Unit)? = null

    fun read(reason: String, onResult: (ClipboardReader.Result) -> Unit) {
        // One probe window at a time: a new read replaces one still waiting for focus.
        cancel()
        CrashLog.log("clipboard probe start reason=$reason")
        val manager = windowManager
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || manager == null) {
            onResult(ClipboardReader.read(service))
            return
        }
        val view = object : View(service) {
            override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
                super.onWindowFocusChanged(hasWindowFocus)
                if (hasWindowFocus && probeWindow === this) finish()
            }
        }
        // Focusable, but NOT_TOUCH_MODAL passes touches outside the pixel on to the app below, and
        // ALT_FOCUSABLE_IM leaves the keyboard with that app.
        val params = WindowManager.LayoutParams(
            1,
            1,
            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.TOP or Gravity.START
        }
        try {
            manager.addView(view, params)
        } catch (e: Exception) {
            CrashLog.logThrowable("clipboard probe window add failed", e)
            onResult(ClipboardReader.read(service))
            return
        }
        probeWindow = view
        pending = onResult
    }

    /** Reads while the probe window has focus, then removes the window and reports. */
    private fun finish() {
        val onResult = pending ?: return
        val result = ClipboardReader.read(service)
        cancel()
        CrashLog.log("clipboard probe result=${result.javaClass.simpleName}")
        onResult(result)
    }

    /** Drops a read still waiting for focus and removes its window. */
    fun cancel() {
        pending = null
        probeWindow?.let { view ->
            probeWindow = null
            runCatching { windowManager?.removeView(view) }
        }
    }
}
