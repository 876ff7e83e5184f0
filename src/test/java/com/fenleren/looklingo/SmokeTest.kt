package com.fenleren.looklingo

import android.app.Application
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun starts() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(LookLingoApp::class.java, app.javaClass)
        assertEquals("Translated into Spanish", app.getString(R.string.popup_translated_into, "Spanish"))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        var res: LanguageDetector.Result? = null
        LanguageDetector.detect("Bonjour tout le monde, comment allez-vous aujourd'hui ?") { res = it }
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        println("DETECT " + res)
    }
}
