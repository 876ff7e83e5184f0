/*
 * Stand-in for ML Kit's com.google.mlkit.nl.translate.Translator. No served package translates
 * offline, so this plain stand-in "translates" by tagging the text with its language pair, as
 * "[zh→en] 你好". Its Tasks are the real play-services-tasks ones.
 */
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions
import java.io.Closeable

class Translator internal constructor(private val options: TranslatorOptions) : Closeable {

    @Volatile
    private var closed = false

    /** The stand-in has no model to fetch. */
    fun downloadModelIfNeeded(conditions: DownloadConditions): Task<Void> =
        if (closed) Tasks.forException(IllegalStateException("Translator closed")) else Tasks.forResult(null)

    fun translate(text: String): Task<String> =
        if (closed) Tasks.forException(IllegalStateException("Translator closed"))
        else Tasks.forResult("[${options.sourceLanguage}→${options.targetLanguage}] $text")

    override fun close() {
        closed = true
    }
}
