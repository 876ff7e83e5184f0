package com.fenleren.looklingo

import android.accessibilityservice.AccessibilityService

// SKELETON: to be written
class ClipboardProbe(private val service: AccessibilityService) {
    fun read(reason: String, onResult: (ClipboardReader.Result) -> Unit) { TODO() }
    fun cancel() { TODO() }
}
