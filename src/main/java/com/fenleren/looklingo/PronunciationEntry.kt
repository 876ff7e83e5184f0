/*
 * Holds one text piece with its optional reading and meanings.
 */
package com.fenleren.looklingo

data class PronunciationEntry(
    val text: String,
    val guide: String?,
    val meanings: List<String> = emptyList(),
)
