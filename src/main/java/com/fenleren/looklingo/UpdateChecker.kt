package com.fenleren.looklingo

import android.content.Context
import java.io.File

// SKELETON: to be written
object UpdateChecker {
    fun fetchLatest(): UpdateInfo = TODO()
    fun installedVersionCode(context: Context): Long = TODO()
    fun download(context: Context, info: UpdateInfo, onProgress: (Int) -> Unit): File = TODO()
    fun schedule(context: Context) { TODO() }
}
