package com.fenleren.looklingo

import android.content.Context

/**
 * Fully offline English -> IPA using the CMU Pronouncing Dictionary that ships in
 * assets (cmudict-ipa.txt). Loaded once into memory on first use. Words that can't be
 * resolved get no IPA.
 */
object EnglishIpa {

    // word -> IPA, filled once from the asset
    @Volatile
    private var words: Map<String, String>? = null

    private const val MAX_WORDS = 160

    fun analyze(context: Context, text: String): Pronunciation {
        val map = load(context)
        // Hard cap: visiting every word of a very long paste just to count them is wasted work.
        val scanned = tokenRegex.findAll(text).map { it.value }.take(MAX_WORDS + 1).toList()
        var total = 0
        val entries = ArrayList<PronunciationEntry>(minOf(scanned.size, MAX_WORDS))
        for (raw in scanned) {
            total += 1
            if (entries.size >= MAX_WORDS) continue
            entries += PronunciationEntry(raw, lookup(map, raw))
        }
        return Pronunciation("IPA", entries, total, total > entries.size)
    }

    private fun lookup(dict: Map<String, String>, rawWord: String): String? {
        val word = rawWord.lowercase()
        dict[word]?.let { return it }

        if (word.endsWith("'s") || word.endsWith("’s")) {
            dict[word.dropLast(2)]?.let { return it + "z" }
        }
        if (word.endsWith("s'") || word.endsWith("s’")) {
            dict[word.dropLast(1)]?.let { return it }
        }
        if (word.contains('-')) {
            val parts = word.split('-')
            val resolved = parts.mapNotNull { dict[it] }
            if (resolved.size == parts.size) return resolved.joinToString("")
        }
        return null
    }

    private val tokenRegex = Regex("\\p{L}+(?:['’-]\\p{L}+)*(?:(?<=[sS])['’])?")

    private val lock = Any()

    private fun load(context: Context): Map<String, String> {
        // Hot-path callers hit the cache lock-free; `lock` only guards the load so two
        // concurrent first calls can't both build the map.
        words?.let { return it }
        return synchronized(lock) {
            words?.let { return@synchronized it }
            val map = HashMap<String, String>(180_000)
            try {
                context.assets.open(ASSET).bufferedReader().useLines { lines ->
                    for (line in lines) {
                        if (line.isEmpty()) continue
                        val tab = line.indexOf('\t')
                        if (tab > 0) map[line.substring(0, tab)] = line.substring(tab + 1)
                    }
                }
            } catch (t: Throwable) {
                CrashLog.logThrowable("English IPA asset failed", t)
            }
            words = map
            map
        }
    }

    private const val ASSET = "cmudict-ipa.txt"
}
