package com.fenleren.looklingo

/** Pronunciation aids for a piece of text. */
data class Pronunciation(
    val guideLabel: String,
    val entries: List<PronunciationEntry>,
    val total: Int,
    val truncated: Boolean,
    val note: String? = null,
)
