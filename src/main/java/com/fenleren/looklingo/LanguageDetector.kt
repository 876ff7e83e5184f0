package com.fenleren.looklingo

import com.google.mlkit.nl.languageid.IdentifiedLanguage
import com.google.mlkit.nl.languageid.LanguageIdentification
import java.util.Locale

/**
 * On-device language identification (ML Kit), used to drop text that's already written
 * in a language the user knows.
 *
 * CJK text is resolved by script before the identifier is asked: a Han ideograph forces
 * Chinese, and any kana/hangul forces Japanese/Korean. The identifier only ever has to
 * deal with everything else.
 */
object LanguageDetector {

    sealed class Result {
        data class Detected(val code: String, val label: String, val isChinese: Boolean) : Result()
        /** Could not determine a language. */
        data object Unknown : Result()
        /** No letters to detect a language from (all symbols/numbers). Not an error. */
        data object NoText : Result()
    }

    /**
     * Created on first detect call, so a getClient failure is thrown inside the try below and
     * handled there.
     */
    private val identifier by lazy { LanguageIdentification.getClient() }

    /** Detects the dominant written language of [text], then calls back with the result. */
    fun detect(text: String, onResult: (Result) -> Unit) {
        // Bound the work by characters: 600 chars is plenty to identify a language.
        val sample = text.take(600)
        // Nothing letter-shaped to identify.
        if (sample.codePoints().noneMatch { Character.isLetter(it) }) {
            onResult(Result.NoText)
            return
        }

        val hasHan = sample.codePoints().anyMatch { isHan(it) }
        val hasKana = sample.any { isKana(it) }
        val hasHangul = sample.any { isHangul(it) }

        // ---- Deterministic CJK resolution -----------------------------------------------
        // Any kana can only mean Japanese (Chinese never uses kana).
        if (hasKana) {
            // Kana is checked before Han because Japanese mixes kanji with kana, so "漢字かな"
            // resolves to "ja", not "zh".
            onResult(Result.Detected("ja", labelFor("ja"), false)); return
        }
        // Hangul means Korean — but Korean often pads with Hanja (漢字), so check hangul first.
        if (hasHangul) {
            onResult(Result.Detected("ko", labelFor("ko"), false)); return
        }
        // Han ideographs with no kana/hangul: Chinese.
        if (hasHan) {
            onResult(Result.Detected("zh", labelFor("zh"), true)); return
        }

        // ---- Everything else: ML Kit, with a script fallback ----------------------------
        // Guarded because the identifier can throw or fail to initialize.
        try {
            // Asynchronous: onResult runs later from a listener, exactly once via either success
            // or failure.
            identifier.identifyPossibleLanguages(sample)
                .addOnSuccessListener { list ->
                    val lang = list.firstOrNull()
                    CrashLog.log("language id success tag=${lang?.languageTag}")
                    onResult(fromMlKit(lang))
                }
                .addOnFailureListener { e ->
                    CrashLog.logThrowable("language id failed", e)
                    onResult(scriptFallback(sample)) // ML Kit unavailable — best-effort by script
                }
        } catch (e: Throwable) {
            CrashLog.logThrowable("language id threw", e)
            onResult(scriptFallback(sample))
        }
    }

    private fun fromMlKit(lang: IdentifiedLanguage?): Result {
        val tag = lang?.languageTag?.lowercase(Locale.ROOT)
        // "und" is ML Kit's tag for an undetermined language; an empty result list also ends here.
        if (tag.isNullOrBlank() || tag == "und") return Result.Unknown
        // language subtag, dropping any region/script suffix (e.g. "zh-Hant" -> "zh")
        val code = tag.substringBefore('-')
        // isChinese is true only for the bare "zh" subtag, which covers both "zh" and "zh-Hant".
        return Result.Detected(code, labelFor(code), isChinese = code == "zh")
    }

    /** Best-effort language from the script alone, for when ML Kit can't identify it. */
    private fun scriptFallback(sample: String): Result {
        val code = when {
            // The first matching script wins, so text mixing Cyrillic and Arabic yields "ru".
            // Latin text matches nothing and gives Unknown.
            sample.any { it.code in 0x0400..0x04FF } -> "ru"
            sample.any { it.code in 0x0600..0x06FF } -> "ar"
            sample.any { it.code in 0x0900..0x097F } -> "hi"
            sample.any { it.code in 0x0E00..0x0E7F } -> "th"
            sample.any { it.code in 0x0370..0x03FF } -> "el"
            sample.any { it.code in 0x0590..0x05FF } -> "he"
            else -> return Result.Unknown
        }
        return Result.Detected(code, labelFor(code), isChinese = false)
    }

    /** Human-readable language name for a BCP-47-ish code, e.g. "ja" -> "Japanese".
     *  Falls back to the uppercased subtag when the JVM has no display name. */
    fun labelFor(code: String): String {
        val c = code.substringBefore('-')
        val name = Locale.forLanguageTag(c).getDisplayName(Locale.ENGLISH)
        // An unknown code comes back as the code itself or blank, so "xx" becomes "XX".
        return if (name.isBlank() || name.equals(c, ignoreCase = true))
            c.uppercase(Locale.ENGLISH)
        else name.replaceFirstChar { it.titlecase(Locale.ENGLISH) }
    }

    /**
     * Hangul syllables plus conjoining Jamo.
     */
    private fun isHangul(c: Char) = c.code in 0xAC00..0xD7AF || c.code in 0x1100..0x11FF
    private fun isKana(c: Char) =
        c.code in 0x3040..0x30FF || c.code in 0x31F0..0x31FF // hiragana, katakana (+ext)
    fun isHan(c: Char) = isHan(c.code)
    /** Code-point form: ideographs from Ext B on are surrogate pairs, which no single Char matches. */
    fun isHan(cp: Int) =
        cp in 0x3400..0x4DBF || cp in 0x4E00..0x9FFF ||
            cp in 0xF900..0xFAFF || cp in 0x20000..0x2FA1F // CJK Ext A, Unified, compat, Ext B-
}
