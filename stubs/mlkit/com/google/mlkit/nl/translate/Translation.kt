/*
 * Stand-in for ML Kit's com.google.mlkit.nl.translate.Translation: hands out the stand-in
 * Translator.
 */
package com.google.mlkit.nl.translate

object Translation {
    @JvmStatic
    fun getClient(options: TranslatorOptions): Translator = Translator(options)
}
