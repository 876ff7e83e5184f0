package com.fenleren.looklingo

/** Whether MainActivity is started (between onStart and onStop); the clipboard watcher reads it. */
object AppVisibility {
    @Volatile
    var isForeground = false
}
