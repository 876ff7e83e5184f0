package com.fenleren.looklingo

import android.content.Context

// SKELETON: to be written
class ChineseDictionary {
    companion object {
        fun get(context: Context): ChineseDictionary = TODO()
    }
}
