package com.fenleren.looklingo

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

/**
 * Speaks text aloud with the system TextToSpeech engine. [onUnavailable] runs when a request
 * cannot be spoken because the engine failed to start or has no voice for the language.
 */
class TextSpeaker(context: Context, private val onUnavailable: () -> Unit) {

    /** Null while the engine is starting, then whether it started. */
    private var ready: Boolean? = null
    /** The last request made while the engine was starting, spoken once it has started. */
    private var pending: Pair<String, String>? = null

    private val tts = TextToSpeech(context.applicationContext) { status ->
        ready = status == TextToSpeech.SUCCESS
        CrashLog.log("tts init status=$status")
        pending?.let { (text, languageCode) ->
            pending = null
            speak(text, languageCode)
        }
    }

    fun speak(text: String, languageCode: String) {
        when (ready) {
            null -> pending = text to languageCode
            false -> onUnavailable()
            true -> {
                // Negative results are LANG_MISSING_DATA and LANG_NOT_SUPPORTED.
                if (tts.setLanguage(Locale.forLanguageTag(languageCode)) < TextToSpeech.LANG_AVAILABLE) {
                    CrashLog.log("tts language unavailable code=$languageCode")
                    onUnavailable()
                    return
                }
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, UTTERANCE_ID)
            }
        }
    }

    fun shutdown() {
        pending = null
        tts.stop()
        tts.shutdown()
    }

    private companion object {
        const val UTTERANCE_ID = "looklingo-popup"
    }
}
