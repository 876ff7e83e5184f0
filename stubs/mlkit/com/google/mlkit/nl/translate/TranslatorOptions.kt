/*
 * Stand-in for ML Kit's com.google.mlkit.nl.translate.TranslatorOptions: the language pair of a
 * translator.
 */
package com.google.mlkit.nl.translate

/**
 * Holds a translator's language pair; build() throws IllegalArgumentException when either language
 * is unset.
 */
class TranslatorOptions private constructor(val sourceLanguage: String, val targetLanguage: String) {

    class Builder {
        private var source: String? = null
        private var target: String? = null

        fun setSourceLanguage(language: String): Builder = apply { source = language }

        fun setTargetLanguage(language: String): Builder = apply { target = language }

        fun build(): TranslatorOptions = TranslatorOptions(
            requireNotNull(source) { "Source language not set" },
            requireNotNull(target) { "Target language not set" }
        )
    }
}
