package com.fenleren.looklingo

// SKELETON: to be written
object Romanizer {
    fun supports(language: String, text: String): Boolean = TODO()
    fun analyze(language: String, text: String): Pronunciation = TODO()
}
