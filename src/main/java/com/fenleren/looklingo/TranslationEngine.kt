package com.fenleren.looklingo

import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions
import java.util.Locale

/**
 * Thin, Context-free wrapper over ML Kit Translation.
 *
 * The translation model is downloaded on demand by [translate] when it is not
 * yet present for the language pair.
 *
 * Every call drives [onState] so the caller can show narrow UI:
 *  - [State.Preparing]   — making sure the model is downloaded
 *  - [State.Translating] — the model is available; translating
 *  - [State.Success]     — final translated text
 *  - [State.Failure]     — with a reason the caller maps to a user-facing message
 */
object TranslationEngine {

    sealed class State {
        object Preparing : State()
        object Translating : State()
        data class Success(val translation: String) : State()
        data class Failure(val reason: FailureReason) : State()
    }

    enum class FailureReason { MODEL, UNSUPPORTED, GENERIC }

    fun translate(
        text: String,
        sourceCode: String,
        targetCode: String,
        onState: (State) -> Unit
    ) {
        val source = TranslateLanguage.fromLanguageTag(base(sourceCode))
        val target = TranslateLanguage.fromLanguageTag(base(targetCode))

        if (source == null || target == null) {
            onState(State.Failure(FailureReason.UNSUPPORTED))
            return
        }
        if (source == target) {
            onState(State.Success(text)) // nothing to translate
            return
        }

        val options = TranslatorOptions.Builder()
            .setSourceLanguage(source)
            .setTargetLanguage(target)
            .build()
        val client = try {
            Translation.getClient(options)
        } catch (t: Throwable) {
            CrashLog.logThrowable("Translation.getClient failed", t)
            onState(State.Failure(FailureReason.GENERIC))
            return
        }

        // The client is closed exactly once, on whichever terminal path is reached.
        var closed = false
        fun finish(state: State) {
            if (!closed) {
                closed = true
                client.close()
            }
            onState(state)
        }
        onState(State.Preparing)
        try {
            client.downloadModelIfNeeded(DownloadConditions.Builder().build())
                .addOnSuccessListener {
                    onState(State.Translating)
                    client.translate(text)
                        .addOnSuccessListener { result -> finish(State.Success(result)) }
                        .addOnFailureListener { e ->
                            CrashLog.logThrowable("translate failed", e)
                            finish(State.Failure(FailureReason.GENERIC))
                        }
                }
                .addOnFailureListener { e ->
                    CrashLog.logThrowable("model download failed", e)
                    finish(State.Failure(FailureReason.MODEL))
                }
        } catch (t: Throwable) {
            // Builder.build / downloadModelIfNeeded threw synchronously — report a failure.
            CrashLog.logThrowable("downloadModelIfNeeded threw", t)
            finish(State.Failure(FailureReason.GENERIC))
        }
    }

    /** True when [code] (a BCP-47 tag like "ja-JP") maps to an ML Kit language. */
    fun isSupported(code: String): Boolean =
        TranslateLanguage.fromLanguageTag(base(code)) != null

    private fun base(code: String): String =
        code.substringBefore('-').lowercase()
}
