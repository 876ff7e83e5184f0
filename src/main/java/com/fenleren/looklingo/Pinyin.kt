/*
 * Turns Han characters into tone-marked pinyin. pinyin4j gives lowercase readings with a tone
 * digit and "u:" for ü, and numericToDiacritics rewrites each space-separated syllable by placing
 * the diacritic on the right vowel.
 */
package com.fenleren.looklingo

import java.util.Locale
import net.sourceforge.pinyin4j.PinyinHelper
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType

object Pinyin {

    /**
     * These settings produce forms like "lu:4" and "zhong1", which is the input markSyllable
     * expects.
     */
    private val format = HanyuPinyinOutputFormat().apply {
        caseType = HanyuPinyinCaseType.LOWERCASE
        toneType = HanyuPinyinToneType.WITH_TONE_NUMBER
        vCharType = HanyuPinyinVCharType.WITH_U_AND_COLON
    }

    private val toneMarks = mapOf(
        'a' to "āáǎà", 'e' to "ēéěè", 'i' to "īíǐì",
        'o' to "ōóǒò", 'u' to "ūúǔù", 'ü' to "ǖǘǚǜ"
    )

    /**
     * Convert numeric-tone pinyin (e.g. "zhong1 wen2" / "dan4") into the standard
     * tone-marked form by placing the right diacritic on the right vowel.
     */
    fun numericToDiacritics(pinyin: String): String =
        pinyin.trim().split(Regex("\\s+")).joinToString(" ") { markSyllable(it) }

    private fun markSyllable(raw: String): String {
        // Both "u:" and "v" mean ü, so they are normalised before the vowel is chosen.
        var s = raw.replace("u:", "ü").replace("U:", "Ü").replace('v', 'ü').replace('V', 'Ü')
        // A syllable with no trailing digit is returned unchanged.
        val tone = s.lastOrNull()?.digitToIntOrNull() ?: return s
        s = s.dropLast(1)
        // Other digits, such as neutral tone 5, are dropped with no mark added.
        if (tone !in 1..4) return s
        val lower = s.lowercase(Locale.ROOT)
        // Vowel rule: a first, then e, then the o of "ou", else the last vowel, so "liu2" becomes
        // "liú" and "gui4" becomes "guì".
        val idx = when {
            lower.contains('a') -> lower.indexOf('a')
            lower.contains('e') -> lower.indexOf('e')
            lower.contains("ou") -> lower.indexOf('o')
            else -> lower.indexOfLast { it in "aeiouü" }
        }.takeIf { it >= 0 } ?: return s
        val mark = toneMarks[lower[idx]]?.get(tone - 1) ?: return s
        // Keeps the capitalisation of the replaced letter.
        val replaced = if (s[idx].isUpperCase()) mark.uppercaseChar() else mark
        return s.substring(0, idx) + replaced + s.substring(idx + 1)
    }

    /** Tone-marked pinyin for one Han character, or null if it has no reading. */
    fun forCharacter(c: Char): String? {
        return try {
            // For characters with several readings, only the first one is used.
            PinyinHelper.toHanyuPinyinStringArray(c, format)?.firstOrNull()?.let(::numericToDiacritics)
        } catch (_: Exception) {
            null
        }
    }

    /** Tone-marked pinyin for every Han character in a string, space-separated. */
    fun forCharacters(text: String): String? {
        val parts = text.filter(LanguageDetector::isHan).mapNotNull(::forCharacter)
        // Returns null when no Han character in the text had a reading.
        return if (parts.isEmpty()) null else parts.joinToString(" ")
    }
}
