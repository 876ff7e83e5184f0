package com.fenleren.looklingo

/** One matching entry from the dictionary. */
data class DictionaryEntry(
    val traditional: String,
    val simplified: String,
    val pinyin: String,
    val definitions: List<String>
)
