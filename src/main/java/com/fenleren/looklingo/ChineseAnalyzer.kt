package com.fenleren.looklingo

/**
 * Splits Chinese text into dictionary words: at each point of each run of Han characters the
 * longest dictionary match wins, and a character the dictionary lacks stands alone.
 */
object ChineseAnalyzer {

    data class Word(val text: String, val pinyin: String?, val definitions: List<String>)

    /** [words] holds at most [PronunciationEngine.MAX_ENTRIES]; the rest only count in [totalWords]. */
    data class Analysis(val words: List<Word>, val totalWords: Int, val truncated: Boolean)

    fun analyze(text: String, dictionary: ChineseDictionary): Analysis {
        val words = ArrayList<Word>()
        var total = 0
        var i = 0
        while (i < text.length) {
            // Characters outside Han runs are not words.
            if (!LanguageDetector.isHan(text[i])) {
                i += 1
                continue
            }
            var runEnd = i
            while (runEnd < text.length && LanguageDetector.isHan(text[runEnd])) runEnd += 1
            val word = longestMatch(text, i, minOf(runEnd, i + dictionary.maxWordLength), dictionary)
            total += 1
            if (words.size < PronunciationEngine.MAX_ENTRIES) words += word
            i += word.text.length
        }
        return Analysis(words, total, total > words.size)
    }

    private fun longestMatch(text: String, start: Int, maxEnd: Int, dictionary: ChineseDictionary): Word {
        for (end in maxEnd downTo start + 1) {
            val candidate = text.substring(start, end)
            dictionary.lookup(candidate)?.let {
                return Word(candidate, Pinyin.numericToDiacritics(it.pinyin), it.definitions)
            }
        }
        // Not in the dictionary: the character's own reading, without meanings.
        return Word(text.substring(start, start + 1), Pinyin.forCharacter(text[start]), emptyList())
    }
}
