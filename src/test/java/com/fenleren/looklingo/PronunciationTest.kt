/*
 * Checks PronunciationEngine.analyze for several languages. English words get IPA, Chinese is
 * split into the longest dictionary words with pinyin and glosses, and other scripts are
 * romanized. Each result carries a guide label, the entries, a total count and a truncated flag.
 */
package com.fenleren.looklingo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PronunciationTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Only Chinese receives the loaded dictionary; every other code gets null.
     */
    private fun analyze(code: String, text: String) = PronunciationEngine.analyze(
        app, code, text, if (code == "zh") ChineseDictionary.get(app) else null
    )

    @Test
    fun englishIpaResolvesPossessivesPluralsAndHyphens() {
        // Covers possessives with straight and curly apostrophes, a hyphenated compound read as
        // one word, and an unknown word.
        val p = analyze("en", "Hello, the world's well-known cats’ dogs' cat’s zorbleflux")
        assertEquals("IPA", p.guideLabel)
        assertEquals(
            listOf(
                "Hello" to "həˈloʊ", "the" to "ðə", "world's" to "wɝldz",
                "well-known" to "wɛlnoʊn", "cats’" to "kæts", "dogs'" to "dɑɡz",
                "cat’s" to "kætz", "zorbleflux" to null,
            ),
            p.entries.map { it.text to it.guide }
        )
        // The total counts all eight words, including the one with no guide.
        assertEquals(8, p.total)
        assertFalse(p.truncated)
    }

    @Test
    fun chineseTakesLongestWordsEitherFormAndFallsBackPerCharacter() {
        // Mixes simplified and traditional forms. 鑫 is not a multi-character word, so it gets a
        // per-character reading with no gloss, and the full-width comma yields no entry.
        val p = analyze("zh", "我喜欢學習中文，鑫")
        assertEquals("Pinyin", p.guideLabel)
        assertEquals(
            listOf(
                PronunciationEntry("我", "wǒ", listOf("I; me; my")),
                PronunciationEntry("喜欢", "xǐ huan", listOf("to like; to be fond of")),
                PronunciationEntry("學習", "xué xí", listOf("to learn", "to study")),
                PronunciationEntry("中文", "Zhōng wén", listOf("Chinese language")),
                PronunciationEntry("鑫", "xīn"),
            ),
            p.entries
        )
        assertEquals(5, p.total)
    }

    @Test
    fun chineseCapsEntriesAndCountsTheRest() {
        // Five characters more than the cap: entries stop at MAX_ENTRIES while total keeps the
        // full count.
        val p = analyze("zh", "鑫".repeat(PronunciationEngine.MAX_ENTRIES + 5))
        assertEquals(PronunciationEngine.MAX_ENTRIES, p.entries.size)
        assertEquals(PronunciationEngine.MAX_ENTRIES + 5, p.total)
        assertTrue(p.truncated)
    }

    @Test
    fun otherScriptsAreRomanized() {
        val ru = analyze("ru", "Привет, мир")
        assertEquals("Romanization", ru.guideLabel)
        assertEquals(listOf("Привет" to "Privet", "мир" to "mir"), ru.entries.map { it.text to it.guide })
        val ja = analyze("ja", "東京へようこそ")
        // Kanji get no romanization, while the kana run does.
        assertEquals(listOf("東京" to null, "へようこそ" to "heyoukoso"), ja.entries.map { it.text to it.guide })
        assertTrue(PronunciationEngine.supports("ru", "Привет"))
        // French is in Latin script, so it needs no romanization guide.
        assertFalse(PronunciationEngine.supports("fr", "Bonjour à tous"))
    }
}
