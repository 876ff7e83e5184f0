/*
 * Reads and writes the app's settings and a cached update offer in one private SharedPreferences
 * file. Each getter opens that file and returns a fixed default when its key is absent, and each
 * setter saves a single key with apply(), which updates memory at once and writes to disk in the
 * background. The update offer is kept as seven keys: storeAvailableUpdate writes them together,
 * clearAvailableUpdate removes them together, and availableUpdate rebuilds an UpdateInfo only when
 * the required ones are present.
 */
package com.fenleren.looklingo

import android.content.Context
import android.content.SharedPreferences

/**
 * Persists the app's user settings in SharedPreferences.
 */
object Prefs {

    /**
     * Every key below lives in this one file, so renaming it would leave all stored values behind
     * in the old file.
     */
    private const val FILE = "clipboard_language"
    private const val KEY_AUTO_CHECK = "auto_check"
    private const val KEY_TARGET_LANGUAGE = "target_language"
    private const val KEY_KNOWN_LANGUAGES = "known_languages"
    private const val KEY_BACKGROUND = "background_alerts"
    private const val KEY_LAST_TIMESTAMP = "last_clip_timestamp"
    private const val KEY_ONBOARDED = "onboarded"
    private const val KEY_POPUP = "selection_popup"
    private const val KEY_INTRO_SEEN = "intro_seen"
    private const val KEY_UPDATE_AUTO = "update_auto_check"
    private const val KEY_UPDATE_LAST_AUTO = "update_last_auto_check"
    private const val KEY_UPDATE_LAST_MANUAL = "update_last_manual_check"
    private const val KEY_UPDATE_LAST_NOTIFIED = "update_last_notified"
    private const val KEY_UPDATE_VERSION_CODE = "update_version_code"
    private const val KEY_UPDATE_VERSION_NAME = "update_version_name"
    private const val KEY_UPDATE_URL = "update_url"
    private const val KEY_UPDATE_SHA = "update_sha"
    private const val KEY_UPDATE_SIZE = "update_size"
    private const val KEY_UPDATE_PUBLISHED = "update_published"
    private const val KEY_UPDATE_NOTES = "update_notes"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * Defaults to true, so clipboard checking is on until the user turns it off.
     */
    fun autoCheck(context: Context): Boolean =
        prefs(context).getBoolean(KEY_AUTO_CHECK, true)

    fun setAutoCheck(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_AUTO_CHECK, value).apply()
    }

    /**
     * A missing, empty or whitespace-only stored value falls back to "en".
     */
    fun targetLanguage(context: Context): String =
        prefs(context).getString(KEY_TARGET_LANGUAGE, null)?.takeIf { it.isNotBlank() }
            ?: "en"

    fun setTargetLanguage(context: Context, code: String) {
        prefs(context).edit().putString(KEY_TARGET_LANGUAGE, code).apply()
    }

    /**
     * Blank codes are dropped here and in the setter, and filterNot builds a new set, so callers
     * never hold the set that SharedPreferences returned.
     */
    fun knownLanguages(context: Context): Set<String> =
        prefs(context).getStringSet(KEY_KNOWN_LANGUAGES, emptySet())
            ?.filterNot { it.isBlank() }?.toSet() ?: emptySet()

    fun setKnownLanguages(context: Context, codes: Set<String>) {
        prefs(context).edit().putStringSet(KEY_KNOWN_LANGUAGES, codes.filterNot { it.isBlank() }.toSet()).apply()
    }

    fun backgroundAlerts(context: Context): Boolean =
        prefs(context).getBoolean(KEY_BACKGROUND, false)

    fun setBackgroundAlerts(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_BACKGROUND, value).apply()
    }

    fun popupEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_POPUP, false)

    fun setPopupEnabled(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_POPUP, value).apply()
    }

    /**
     * Returns -1 until a timestamp has been stored, so any real value compares greater than the
     * default.
     */
    fun lastTimestamp(context: Context): Long =
        prefs(context).getLong(KEY_LAST_TIMESTAMP, -1L)

    fun setLastTimestamp(context: Context, value: Long) {
        prefs(context).edit().putLong(KEY_LAST_TIMESTAMP, value).apply()
    }

    fun onboarded(context: Context): Boolean =
        prefs(context).getBoolean(KEY_ONBOARDED, false)

    /**
     * Only ever stores true; nothing in this object sets the flag back to false.
     */
    fun setOnboarded(context: Context) {
        prefs(context).edit().putBoolean(KEY_ONBOARDED, true).apply()
    }

    /** Whether the intro was already shown. */
    fun introSeen(context: Context): Boolean =
        prefs(context).getBoolean(KEY_INTRO_SEEN, false)

    fun setIntroSeen(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_INTRO_SEEN, value).apply()
    }

    /**
     * Defaults to true, unlike the other boolean options here, which default to false.
     */
    fun updateAutoCheck(context: Context): Boolean =
        prefs(context).getBoolean(KEY_UPDATE_AUTO, true)

    fun setUpdateAutoCheck(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_UPDATE_AUTO, value).apply()
    }

    /**
     * Both check times read as 0 until first set, so any comparison against the current time
     * treats a check as long overdue.
     */
    fun lastAutoUpdateCheck(context: Context): Long =
        prefs(context).getLong(KEY_UPDATE_LAST_AUTO, 0L)

    fun setLastAutoUpdateCheck(context: Context, value: Long) {
        prefs(context).edit().putLong(KEY_UPDATE_LAST_AUTO, value).apply()
    }

    fun lastManualUpdateCheck(context: Context): Long =
        prefs(context).getLong(KEY_UPDATE_LAST_MANUAL, 0L)

    fun setLastManualUpdateCheck(context: Context, value: Long) {
        prefs(context).edit().putLong(KEY_UPDATE_LAST_MANUAL, value).apply()
    }

    /** Update version we last posted a notification for. */
    fun lastNotifiedUpdateVersion(context: Context): Long =
        prefs(context).getLong(KEY_UPDATE_LAST_NOTIFIED, 0L)

    fun setLastNotifiedUpdateVersion(context: Context, value: Long) {
        prefs(context).edit().putLong(KEY_UPDATE_LAST_NOTIFIED, value).apply()
    }

    /**
     * All seven fields go into a single editor and one apply(), so they are saved together rather
     * than one key at a time.
     */
    fun storeAvailableUpdate(context: Context, info: UpdateInfo) {
        prefs(context).edit()
            .putLong(KEY_UPDATE_VERSION_CODE, info.versionCode)
            .putString(KEY_UPDATE_VERSION_NAME, info.versionName)
            .putString(KEY_UPDATE_URL, info.apkUrl)
            .putString(KEY_UPDATE_SHA, info.sha256)
            .putLong(KEY_UPDATE_SIZE, info.sizeBytes)
            .putString(KEY_UPDATE_PUBLISHED, info.publishedAt)
            .putString(KEY_UPDATE_NOTES, info.notes)
            .apply()
    }

    /**
     * Removes exactly the keys that storeAvailableUpdate writes, after which the version code
     * reads as 0 and availableUpdate returns null.
     */
    fun clearAvailableUpdate(context: Context) {
        prefs(context).edit()
            .remove(KEY_UPDATE_VERSION_CODE)
            .remove(KEY_UPDATE_VERSION_NAME)
            .remove(KEY_UPDATE_URL)
            .remove(KEY_UPDATE_SHA)
            .remove(KEY_UPDATE_SIZE)
            .remove(KEY_UPDATE_PUBLISHED)
            .remove(KEY_UPDATE_NOTES)
            .apply()
    }

    /**
     * Returns null when nothing usable is stored, for example when the code is 42 but the URL key
     * is missing; size falls back to 0, while the published date and notes may be null.
     */
    fun availableUpdate(context: Context): UpdateInfo? {
        val prefs = prefs(context)
        val code = prefs.getLong(KEY_UPDATE_VERSION_CODE, 0L)
        // A code of 0 or below counts as no stored update, which covers both a cleared offer and
        // one that was never saved.
        if (code <= 0L) return null
        return UpdateInfo(
            versionCode = code,
            versionName = prefs.getString(KEY_UPDATE_VERSION_NAME, null) ?: return null,
            apkUrl = prefs.getString(KEY_UPDATE_URL, null) ?: return null,
            sha256 = prefs.getString(KEY_UPDATE_SHA, null) ?: return null,
            sizeBytes = prefs.getLong(KEY_UPDATE_SIZE, 0L),
            publishedAt = prefs.getString(KEY_UPDATE_PUBLISHED, null),
            notes = prefs.getString(KEY_UPDATE_NOTES, null),
        )
    }
}
