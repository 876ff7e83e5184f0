/*
 * Normalizes a language code through LanguageRouting, then routes the text to the matching guide:
 * Chinese goes to ChineseAnalyzer with a dictionary, English to EnglishIpa, and any other language
 * to Romanizer. The supports method branches the same way, so callers can check whether there is
 * anything to show before they call analyze.
 */
package com.fenleren.looklingo

import android.content.Context

/** Picks the pronunciation guide appropriate for a language and script. */
object PronunciationEngine {

    const val MAX_ENTRIES = 160

    fun supports(code: String, text: String): Boolean {
        val language = LanguageRouting.normalize(code)
        return when (language) {
            "zh" -> text.any(LanguageDetector::isHan)
            "en" -> text.any { Character.isLetter(it) }
            else -> Romanizer.supports(language, text)
        }
    }

    fun analyze(context: Context, code: String, text: String, chineseDictionary: ChineseDictionary?): Pronunciation {
        val language = LanguageRouting.normalize(code)
        return when (language) {
            "zh" -> analyzeChinese(text, chineseDictionary)
            "en" -> EnglishIpa.analyze(context, text)
            else -> Romanizer.analyze(language, text)
        }
    }

    private fun analyzeChinese(text: String, dictionary: ChineseDictionary?): Pronunciation {
        // Without a dictionary, this returns an empty Pinyin result rather than failing.
        if (dictionary == null) {
            return Pronunciation("Pinyin", emptyList(), 0, false)
        }
        val analysis = ChineseAnalyzer.analyze(text, dictionary)
        return Pronunciation(
            guideLabel = "Pinyin",
            entries = analysis.words.map { PronunciationEntry(it.text, it.pinyin, it.definitions) },
            total = analysis.totalWords,
            truncated = analysis.truncated,
        )
    }
}
