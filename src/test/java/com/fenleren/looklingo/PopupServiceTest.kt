/*
 * Runs the accessibility translation service under Robolectric by feeding it synthetic
 * accessibility events, either a text selection or a click on another app's Copy button. After
 * each event it advances the main looper and reads the popup back as the texts of every
 * application-overlay window. Before each test a fresh service is created and connected with the
 * popup preference on. For the clipboard path, the click must first make the service add an
 * accessibility-overlay probe window. The test then gives that window focus, because Android only
 * lets a focused window read the clipboard, and expects the probe to be removed afterwards.
 */
package com.fenleren.looklingo

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.os.PersistableBundle
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.view.ViewRootImpl
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityRecord
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowViewRootImpl
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import java.util.Locale

/** Gives the clipboard probe's window focus, as the system does once the window is added. */
internal fun focusProbeWindow(context: Context) {
    // `single` throws unless exactly one accessibility-overlay window exists, so this fails if the
    // service has not added its probe yet or has already removed it.
    val probe = Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(WindowManager::class.java)).views
        .single { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY }
    // The probe's parent is its ViewRootImpl, and reporting focus there is what the platform does
    // when a window gains input focus.
    Shadow.extract<ShadowViewRootImpl>(probe.parent as ViewRootImpl).callWindowFocusChanged(true)
}

@RunWith(RobolectricTestRunner::class)
class PopupServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val clipboard = app.getSystemService(ClipboardManager::class.java)
    /**
     * Assigned in connect before every test.
     */
    private lateinit var service: TranslateAccessibilityService
    private val french = "Bonjour, je voudrais réserver une table pour deux personnes ce soir."

    @Before
    fun connect() {
        // Written before the service is created so the service connects with the popup already on.
        Prefs.setPopupEnabled(app, true)
        service = Robolectric.setupService(TranslateAccessibilityService::class.java)
        // setupService only creates the service, so the protected connection callback is invoked
        // by reflection, as the system does once it binds an accessibility service.
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
    }

    /**
     * The main looper is paused in these tests, so posted work runs only when this advances its
     * clock; by default it runs everything due within 1000 ms.
     */
    private fun idle(ms: Long = 1000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Reads the windows recorded by the shadow window manager and keeps those whose LayoutParams
     * type matches: the popup is an application overlay and the clipboard probe an accessibility
     * overlay.
     */
    private fun windows(type: Int): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
            .filter { (it.layoutParams as WindowManager.LayoutParams).type == type }

    /**
     * Depth-first in child order; buttons are TextViews, so labels such as "Close" and "Play" are
     * collected along with the card's texts.
     */
    private fun texts(v: View): List<TextView> = when (v) {
        is TextView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Texts of the popup card, or empty when no popup is shown. */
    private fun popup(): List<String> =
        windows(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY).flatMap { texts(it) }.map { it.text.toString() }

    private fun click(label: String) {
        // Fails if no view or more than one view carries the label.
        windows(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY).flatMap { texts(it) }.single { it.text.toString() == label }.performClick()
        idle()
    }

    private fun select(text: String, password: Boolean = false) {
        // The whole text is selected, from 0 to its length, so the service sees the full sentence
        // as the selection.
        val node = AccessibilityNodeInfo.obtain().apply {
            this.text = text
            setTextSelection(0, text.length)
            // Lets a test check that selections in password fields are skipped.
            isPassword = password
        }
        val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED)
        // A foreign package, so the event looks like it came from another app.
        event.packageName = "com.example.notes"
        // The public API attaches a source only from a View, so the shadow attaches the node
        // directly.
        Shadow.extract<ShadowAccessibilityRecord>(event).setSourceNode(node)
        service.onAccessibilityEvent(event)
        idle()
    }

    /** Clicks another app's Copy button and gives the probe window focus as the system would. */
    private fun clickCopy() {
        val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED)
        event.packageName = "com.example.chat"
        event.text.add("Copy")
        service.onAccessibilityEvent(event)
        // Gives the service 300 ms of looper time to react to the click and add its probe before
        // focusProbeWindow looks for it.
        idle(300)
        focusProbeWindow(app)
        idle()
        // The probe window goes once the clipboard is read.
        assertEquals(emptyList<View>(), windows(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY))
    }

    @Test
    fun frenchSelectionShowsTranslation() {
        select(french)
        val shown = popup()
        // The expected translation has the form "[source→target] text".
        assertTrue(shown.containsAll(listOf("French", "[fr→en] $french", "Translated into English")))
    }

    @Test
    fun copyClickShowsClipOnce() {
        val russian = "Привет, как у тебя дела сегодня вечером?"
        clipboard.setPrimaryClip(ClipData.newPlainText("chat", russian))
        // The system stamps a clip with the wall clock; Robolectric's clipboard uses uptime.
        clipboard.primaryClipDescription!!.setTimestamp(System.currentTimeMillis())
        // The clip is already on the clipboard before the click, so the popup must come from
        // reading it.
        clickCopy()
        assertTrue(popup().containsAll(listOf("Russian", "[ru→en] $russian")))
        // Closing the popup leaves no overlay window, so the empty list at the end can only mean
        // the second copy was not shown.
        click("Close")
        // Past the service's 700 ms click debounce and 1.5 s copy dedupe, which use the wall clock.
        Thread.sleep(1600)
        // Same clip and same timestamp as the first copy, so it must not be shown a second time.
        clickCopy()
        assertEquals(emptyList<String>(), popup())
    }

    @Test
    fun sensitiveClipIsIgnored() {
        val clip = ClipData.newPlainText("bank", "Votre code de connexion est secret, ne le partagez pas.")
        // The platform's sensitive-content flag in the clip description's extras, which must keep
        // the clip out of the popup.
        clip.description.extras = PersistableBundle().apply { putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true) }
        clipboard.setPrimaryClip(clip)
        clipboard.primaryClipDescription!!.setTimestamp(System.currentTimeMillis())
        clickCopy()
        assertEquals(emptyList<String>(), popup())
    }

    @Test
    fun playSpeaksSource() {
        // The service created this engine while connecting; the shadow gives access to its init
        // listener and to what it spoke.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Reports the engine as ready.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        select(french)
        click("Play")
        // French has not been registered as available yet, so Play must show a toast and speak
        // nothing.
        assertEquals("Speech is not available for this language", ShadowToast.getTextOfLatestToast())
        assertNull(tts.lastSpokenText)
        // Marking French available lets the second Play go through.
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRENCH)
        click("Play")
        assertEquals(french, tts.lastSpokenText)
        // The speech language comes from the detected source code "fr".
        assertEquals(Locale.forLanguageTag("fr"), tts.currentLanguage)
    }

    @Test
    fun changeLanguageTranslatesFromPickedLanguage() {
        select(french)
        click("Wrong language? Change it")
        // The picker lists language names as buttons under a "Source language" heading.
        assertTrue(popup().containsAll(listOf("Source language", "French", "Spanish")))
        click("Spanish")
        // After Spanish is picked, the same text is translated again from "es".
        assertTrue(popup().containsAll(listOf("Spanish", "[es→en] $french")))
    }

    @Test
    fun copyPutsTranslationOnClipboard() {
        select(french)
        click("Copy")
        assertEquals("[fr→en] $french", clipboard.primaryClip!!.getItemAt(0).text)
        // Copying also closes the popup.
        assertEquals(emptyList<String>(), popup())
    }

    @Test
    fun englishOrPasswordSelectionShowsNothing() {
        // English is the default target, so an English selection needs no popup.
        select("Could you please send me the report before the meeting tomorrow?")
        // The French text would be translated, so it is the password flag alone that suppresses
        // this one.
        select(french, password = true)
        assertEquals(emptyList<String>(), popup())
    }

    @Test
    fun selectionFollowsTheChosenTargetAndKnownLanguages() {
        // With Spanish as the target and French marked as known, French text is skipped while
        // German is translated into Spanish.
        LanguageRouting.setTarget(app, "es")
        LanguageRouting.setKnown(app, setOf("fr"))
        select(french)
        assertEquals(emptyList<String>(), popup())
        val german = "Ich möchte heute Abend einen Tisch für zwei Personen reservieren."
        select(german)
        assertTrue(popup().containsAll(listOf("German", "[de→es] $german", "Translated into Spanish")))
    }
}
