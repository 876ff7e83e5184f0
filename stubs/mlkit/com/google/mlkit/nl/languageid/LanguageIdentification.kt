/*
 * Stand-in for ML Kit's com.google.mlkit.nl.languageid language identification, which no reachable
 * registry serves. Detection hands on to the served optimaize language-detector: the candidates
 * for the text, best first, or "und" alone when it finds none. Its Tasks are the real
 * play-services-tasks ones.
 */
package com.google.mlkit.nl.languageid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.optimaize.langdetect.LanguageDetectorBuilder
import com.optimaize.langdetect.ngram.NgramExtractors
import com.optimaize.langdetect.profiles.LanguageProfileReader
import com.optimaize.langdetect.text.CommonTextObjectFactories

object LanguageIdentification {
    @JvmStatic
    fun getClient(): LanguageIdentifier = LanguageIdentifier()
}

class LanguageIdentifier internal constructor() {

    fun identifyPossibleLanguages(text: String): Task<List<IdentifiedLanguage>> = try {
        val found = detector.getProbabilities(textFactory.forText(text))
            .map { IdentifiedLanguage(it.locale.language) }
        Tasks.forResult(found.ifEmpty { listOf(IdentifiedLanguage(UNDETERMINED)) })
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    private companion object {
        const val UNDETERMINED = "und"

        val detector by lazy {
            LanguageDetectorBuilder.create(NgramExtractors.standard())
                .withProfiles(LanguageProfileReader().readAllBuiltIn())
                .build()
        }
        val textFactory by lazy { CommonTextObjectFactories.forDetectingShortCleanText() }
    }
}
