/*
 * Stand-in for ML Kit's com.google.mlkit.nl.translate.TranslateLanguage, which no reachable
 * registry serves: the ISO 639-1 codes of the languages that ML Kit's on-device translator covers.
 */
package com.google.mlkit.nl.translate

object TranslateLanguage {

    private val ALL = listOf(
        "af", "ar", "be", "bg", "bn", "ca", "cs", "cy", "da", "de", "el", "en", "eo", "es", "et",
        "fa", "fi", "fr", "ga", "gl", "gu", "he", "hi", "hr", "ht", "hu", "id", "is", "it", "ja",
        "ka", "kn", "ko", "lt", "lv", "mk", "mr", "ms", "mt", "nl", "no", "pl", "pt", "ro", "ru",
        "sk", "sl", "sq", "sv", "sw", "ta", "te", "th", "tl", "tr", "uk", "ur", "vi", "zh"
    )

    @JvmStatic
    fun getAllLanguages(): List<String> = ALL

    /** The code itself when the translator covers it, else null. */
    @JvmStatic
    fun fromLanguageTag(languageTag: String): String? = languageTag.takeIf { it in ALL }
}
