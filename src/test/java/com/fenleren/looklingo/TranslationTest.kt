/*
 * Covers language detection, the translation state sequence, the catalog of translatable languages
 * and the routing preferences. Detection and translation report through callbacks. A test can read
 * their results only after the paused main looper has been idled, unless the call answers at once.
 */
package com.fenleren.looklingo

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TranslationTest {

    /**
     * Returns null if the callback never fired while the looper was idled.
     */
    private fun detect(text: String): LanguageDetector.Result? {
        var result: LanguageDetector.Result? = null
        LanguageDetector.detect(text) { result = it }
        shadowOf(Looper.getMainLooper()).idle()
        return result
    }

    @Test
    fun detectsLanguagesByIdentifierAndScript() {
        assertEquals("fr", (detect("Je voudrais réserver une table pour deux personnes ce soir.") as LanguageDetector.Result.Detected).code)
        assertEquals("ru", (detect("Сегодня хорошая погода, и мы пойдём гулять в парк.") as LanguageDetector.Result.Detected).code)
        // Digits and punctuation alone count as having no text to detect.
        assertEquals(LanguageDetector.Result.NoText, detect("12345 !!"))
        val chinese = detect("我喜欢学习中文") as LanguageDetector.Result.Detected
        assertTrue(chinese.code == "zh" && chinese.isChinese)
        // Kanji mixed with kana are Japanese, not Chinese.
        assertEquals("ja", (detect("漢字とかなの文") as LanguageDetector.Result.Detected).code)
    }

    @Test
    fun translatesThroughPreparingAndTranslating() {
        val states = mutableListOf<TranslationEngine.State>()
        // The source carries a region ("fr-FR"), but the result tag uses the base code "fr".
        TranslationEngine.translate("Bonjour", "fr-FR", "en") { states += it }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(
            listOf(
                TranslationEngine.State.Preparing,
                TranslationEngine.State.Translating,
                TranslationEngine.State.Success("[fr→en] Bonjour")
            ),
            states
        )
    }

    @Test
    fun unsupportedOrSameLanguageNeedsNoTranslator() {
        val states = mutableListOf<TranslationEngine.State>()
        // States are asserted without idling the looper, so both calls report during the call
        // itself.
        TranslationEngine.translate("Salve", "la", "en") { states += it }
        // "en" and "en-GB" share a base language, so the text comes back unchanged as a success.
        TranslationEngine.translate("Hello", "en", "en-GB") { states += it }
        assertEquals(
            listOf(
                TranslationEngine.State.Failure(TranslationEngine.FailureReason.UNSUPPORTED),
                TranslationEngine.State.Success("Hello")
            ),
            states
        )
    }

    @Test
    fun catalogListsTranslatorLanguagesByEnglishName() {
        val options = LanguageCatalog.options()
        assertTrue(LanguageCatalog.Option("fr", "French") in options && LanguageCatalog.Option("zh", "Chinese") in options)
        // The labels must already be in case-insensitive alphabetical order.
        assertEquals(options.sortedBy { it.label.lowercase() }, options)
        assertTrue(LanguageCatalog.isSupported("pt-BR") && !LanguageCatalog.isSupported("la"))
    }

    @Test
    fun routingKeepsTheTargetKnownAndDropsUnsupportedCodes() {
        val app = RuntimeEnvironment.getApplication()
        Prefs.setTargetLanguage(app, "la")
        // A stored target the catalog does not support falls back to "en".
        assertEquals("en", LanguageRouting.targetCode(app))
        LanguageRouting.setTarget(app, "ES-mx")
        // "ES-mx" is stored as "es", and the blank value that follows leaves it in place, as the
        // next assertion shows.
        LanguageRouting.setTarget(app, " ")
        // "la" is unsupported and dropped, and "fr-CA" is reduced to "fr".
        LanguageRouting.setKnown(app, setOf("fr-CA", "la", "es"))
        assertEquals("es", LanguageRouting.targetCode(app))
        // isKnown ignores case and region, so "FR" and "es-ES" both match.
        assertEquals(listOf(true, true, false, false), listOf("FR", "es-ES", "la", "de").map { LanguageRouting.isKnown(app, it) })
        // Spanish is known but is left out of the extra labels while it is the target.
        assertEquals(listOf("French"), LanguageRouting.extraKnownLabels(app))
    }
}
