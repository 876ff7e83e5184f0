package com.fenleren.looklingo

import com.google.mlkit.nl.translate.TranslateLanguage
import java.util.Locale

/**
 * Languages the offline translator can handle, derived from ML Kit's own language list and
 * sorted by label.
 */
object LanguageCatalog {

    data class Option(val code: String, val label: String)

    val english = Option("en", "English")

    private val cached: List<Option> by lazy {
        TranslateLanguage.getAllLanguages()
            .map { it.substringBefore('-').lowercase() }
            .distinct()
            .filter { it.isNotBlank() }
            .map { Option(it, LanguageDetector.labelFor(it)) }
            .sortedBy { it.label.lowercase(Locale.ENGLISH) }
    }

    fun options(): List<Option> = cached

    /** True if ML Kit's translator knows this language code. */
    fun isSupported(code: String): Boolean =
        TranslateLanguage.fromLanguageTag(code.substringBefore('-').lowercase()) != null

    fun labelFor(code: String): String {
        val normalized = code.substringBefore('-').lowercase()
        return cached.find { it.code == normalized }?.label
            ?: LanguageDetector.labelFor(normalized)
    }
}
