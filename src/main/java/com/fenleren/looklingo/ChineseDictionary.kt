package com.fenleren.looklingo

import android.content.Context

/**
 * Offline Chinese-English dictionary in CC-CEDICT format, shipped in assets (cc-cedict.txt).
 * Loaded once into memory on first use; an entry is found by its traditional or its simplified
 * form.
 */
class ChineseDictionary private constructor(private val entries: Map<String, DictionaryEntry>) {

    /** Length of the longest headword, the most characters a lookup can match. */
    val maxWordLength: Int = entries.keys.maxOfOrNull { it.length } ?: 0

    /** The entry whose traditional or simplified form is [word], or null. */
    fun lookup(word: String): DictionaryEntry? = entries[word]

    companion object {

        @Volatile
        private var instance: ChineseDictionary? = null

        private val lock = Any()

        // A line reads: traditional simplified [pin1 yin1] /definition/definition/
        private val lineRegex = Regex("""^(\S+) (\S+) \[([^\]]*)] /(.*)/$""")

        fun get(context: Context): ChineseDictionary {
            instance?.let { return it }
            return synchronized(lock) {
                instance?.let { return@synchronized it }
                val map = HashMap<String, DictionaryEntry>()
                try {
                    context.assets.open(ASSET).bufferedReader().useLines { lines ->
                        for (line in lines) {
                            // '#' starts a comment line (the header).
                            if (line.startsWith("#")) continue
                            val match = lineRegex.matchEntire(line) ?: continue
                            val (traditional, simplified, pinyin, definitions) = match.destructured
                            val entry = DictionaryEntry(traditional, simplified, pinyin, definitions.split('/'))
                            // A form that several lines share keeps its first line's entry.
                            map.putIfAbsent(traditional, entry)
                            map.putIfAbsent(simplified, entry)
                        }
                    }
                } catch (t: Throwable) {
                    CrashLog.logThrowable("Chinese dictionary asset failed", t)
                }
                ChineseDictionary(map).also { instance = it }
            }
        }

        private const val ASSET = "cc-cedict.txt"
    }
}
