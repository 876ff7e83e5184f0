package com.fenleren.looklingo

/** A selectable language: its code and display label. */
data class LanguageOption(val code: String, val label: String)
