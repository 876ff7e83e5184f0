package com.fenleren.looklingo

import android.app.Application
import androidx.work.Configuration

/** Starts the diagnostic log first thing and initializes WorkManager on demand. */
class LookLingoApp : Application(), Configuration.Provider {

    override fun onCreate() {
        CrashLog.install(this)
        super.onCreate()
    }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
