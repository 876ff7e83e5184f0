package com.fenleren.looklingo

import android.content.Context

// SKELETON: to be written
class TextSpeaker(context: Context, private val onUnavailable: () -> Unit) {
    fun speak(text: String, languageCode: String) { TODO() }
    fun shutdown() { TODO() }
}
