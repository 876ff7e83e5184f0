package com.fenleren.looklingo

import android.icu.text.Transliterator

/**
 * Latin-letter guide for words in a non-Latin script (Cyrillic, Greek, kana, Hangul, Arabic,
 * Hebrew, Devanagari, Thai and the like), through ICU's transliteration.
 */
object Romanizer {

    // Any script to Latin, then plain ASCII letters: "Привет" gives "Privet", "ありがとう" "arigatou".
    private val transliterator by lazy { Transliterator.getInstance("Any-Latin; Latin-ASCII") }

    // A word is a run of letters (with their combining marks) outside Latin script. Han runs stand
    // apart: their readings depend on the language, which ICU doesn't know, so they get no guide.
    private val wordRegex =
        Regex("""(\p{IsHan}+)|[\p{L}&&[^\p{IsLatin}\p{IsHan}]][\p{L}\p{M}&&[^\p{IsLatin}\p{IsHan}]]*""")

    /** True when [text] has letters outside Latin script. */
    fun supports(language: String, text: String): Boolean = wordRegex.containsMatchIn(text)

    fun analyze(language: String, text: String): Pronunciation {
        val entries = ArrayList<PronunciationEntry>()
        var total = 0
        for (match in wordRegex.findAll(text)) {
            total += 1
            if (entries.size >= PronunciationEngine.MAX_ENTRIES) continue
            val guide = if (match.groups[1] != null) null else transliterator.transliterate(match.value)
            entries += PronunciationEntry(match.value, guide)
        }
        return Pronunciation("Romanization", entries, total, total > entries.size)
    }
}
