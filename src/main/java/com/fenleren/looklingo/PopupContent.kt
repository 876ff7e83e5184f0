/*
 * Sealed set of states the popup can show, so a when over PopupContent must handle all five cases.
 */
package com.fenleren.looklingo

sealed interface PopupContent {
    data class Loading(
        val language: String,
        val message: String,
        val source: String
    ) : PopupContent

    /**
     * The pronunciation can be null while pronunciationLoading or pronunciationError says why, so
     * the translation can be shown first.
     */
    data class Result(
        val language: String,
        val languageCode: String,
        val source: String,
        val translation: String,
        val targetLanguage: String,
        val pronunciation: Pronunciation?,
        val pronunciationLoading: Boolean,
        val pronunciationError: Boolean,
        val canSpeak: Boolean,
        val canChangeLanguage: Boolean
    ) : PopupContent

    /**
     * The source is nullable, so an error can be shown without any source text.
     */
    data class Error(
        val message: String,
        val source: String?
    ) : PopupContent

    data class LanguagePicker(
        val source: String,
        val selectedCode: String,
        val options: List<LanguageOption>
    ) : PopupContent

    /**
     * canTranslateAnyway decides whether a known-language result can still be sent for
     * translation.
     */
    data class Known(
        val language: String,
        val languageCode: String,
        val source: String,
        val message: String,
        val canTranslateAnyway: Boolean
    ) : PopupContent
}
