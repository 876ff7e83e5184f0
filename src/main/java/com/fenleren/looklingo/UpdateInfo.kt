package com.fenleren.looklingo

/** A release that the update server offers. */
data class UpdateInfo(
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val sizeBytes: Long,
    val publishedAt: String?,
    val notes: String?,
)
