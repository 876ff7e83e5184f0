package com.fenleren.looklingo

// SKELETON: to be written
object ChineseAnalyzer {
    data class Word(val text: String, val pinyin: String?, val definitions: List<String>)
    data class Analysis(val words: List<Word>, val totalWords: Int, val truncated: Boolean)
    fun analyze(text: String, dictionary: ChineseDictionary): Analysis = TODO()
}
