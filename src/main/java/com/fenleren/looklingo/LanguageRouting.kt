package com.fenleren.looklingo

import android.content.Context

/**
 * Decides what gets translated and into what, from the user's settings:
 *
 *  - the **target** language everything is translated into (default English), and
 *  - the set of **known** languages — text already written in one of these is left
 *    untouched, never translated.
 *
 * The target is part of the known set implicitly: text already in the target language is
 * always skipped, regardless of what's in the picker.
 */
object LanguageRouting {

    const val DEFAULT_TARGET = "en"

    /** Normalizes a detected/stored code to the bare language subtag: "zh-Hant" -> "zh", "EN" -> "en". */
    fun normalize(code: String): String = code.substringBefore('-').lowercase()

    fun targetCode(context: Context): String {
        val stored = normalize(Prefs.targetLanguage(context))
        // A blank or unsupported stored value falls back to English rather than failing.
        return if (stored.isNotBlank() && LanguageCatalog.isSupported(stored)) stored else DEFAULT_TARGET
    }

    fun targetLabel(context: Context): String = LanguageCatalog.labelFor(targetCode(context))

    /** Known languages: the picker set plus the target (so the target is never translated). */
    fun knownCodes(context: Context): Set<String> {
        val set = Prefs.knownLanguages(context)
            .map { normalize(it) }
            .filter { it.isNotBlank() && LanguageCatalog.isSupported(it) }
            .toMutableSet()
        // Added after the support filter. targetCode is always supported or the default, so the
        // target is always in the set.
        set += targetCode(context)
        return set
    }

    /**
     * Normalized first, so "zh-Hant" or "ZH" matches a stored "zh".
     */
    fun isKnown(context: Context, code: String): Boolean = normalize(code) in knownCodes(context)

    fun setTarget(context: Context, code: String) {
        val c = normalize(code)
        // A blank code is ignored and the previous target kept.
        if (c.isNotBlank()) Prefs.setTargetLanguage(context, c)
    }

    fun setKnown(context: Context, codes: Set<String>) {
        // Unsupported codes are stored as given. knownCodes drops them on read.
        Prefs.setKnownLanguages(context, codes.map { normalize(it) }.filter { it.isNotBlank() }.toSet())
    }

    /** Sorted labels of the known languages other than the target. */
    fun extraKnownLabels(context: Context): List<String> {
        val target = targetCode(context)
        // The target is excluded because knownCodes always adds it.
        return knownCodes(context).filter { it != target }.map { LanguageCatalog.labelFor(it) }.sorted()
    }
}
