/*
 * Runs ZalnetroInputMethodService under Robolectric against a real EditText and a BackendStandIn
 * server. start binds the service to the field's input connection and builds its input view, and
 * tap clicks keys found by their view tag. dictate writes the audio file into the recovery session
 * between two mic taps, then pumps the main looper while the status reads Processing…. The tests
 * check the field text, the editor action sent, preferences, the recovery store and the review
 * engagement count.
 */
package com.zalnetro.android

import android.content.Context
import android.os.Looper
import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import com.zalnetro.android.core.BackendClient
import com.zalnetro.android.core.CloudConsent
import com.zalnetro.android.core.RecoveryStore
import com.zalnetro.android.core.ReviewEngagementStore
import com.zalnetro.android.core.ZalnetroPrefs
import com.zalnetro.android.ime.ZalnetroInputMethodService
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KeyboardServiceTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val prefs = context.getSharedPreferences(ZalnetroPrefs.NAME, Context.MODE_PRIVATE)
    private val server = TestHost.standIn()
    private val service = Robolectric.setupService(ZalnetroInputMethodService::class.java)
    /**
     * Set by the field's editor action listener, so a test can read which action the enter key
     * sent.
     */
    private var action = 0
    private val field = EditText(context).apply {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        imeOptions = EditorInfo.IME_ACTION_SEND
        setOnEditorActionListener { _, id, _ -> action = id; true }
    }

    @After
    fun tearDown() = server.close()

    private fun start() {
        val info = EditorInfo().apply { packageName = context.packageName }
        // onCreateInputConnection fills info from the field's inputType and imeOptions before
        // startInput hands both to the service.
        val connection = field.onCreateInputConnection(info)
        (service.onCreateInputMethodInterface() as InputMethod).startInput(connection, info)
        service.onCreateInputView()
        service.onStartInputView(info, false)
    }

    private fun tap(vararg keys: String) = keys.forEach { service.inputView.findViewWithTag<View>(it).performClick() }

    private fun signIn() {
        val token = BackendClient(server.url).login(TestHost.EMAIL, TestHost.PASSWORD).getString("token")
        prefs.edit().putString(ZalnetroPrefs.KEY_BACKEND_URL, server.url).putString(ZalnetroPrefs.KEY_BACKEND_TOKEN, token).commit()
    }

    /** Records a dictation; the test writes the audio the recorder would have written. */
    private fun dictate(seconds: Double) {
        tap("mic")
        // The first mic tap must have created exactly one session directory under recovery; single
        // throws if there are none or several.
        val session = File(context.filesDir, "recovery").listFiles()!!.single()
        TestHost.wav(File(session, "chunk-001.m4a"), seconds)
        tap("mic")
        // Waits at most ten seconds, sleeping 20 ms and idling the main looper on each pass so
        // posted results are delivered. If the status is not Processing… when the loop is reached,
        // it exits at once.
        val deadline = System.currentTimeMillis() + 10_000
        while (prefs.getString(ZalnetroPrefs.KEY_LAST_KEYBOARD_STATUS, "") == "Processing…" && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun typingWithShiftCapsLockDeleteDoubleSpaceAndSend() {
        prefs.edit().putString(ZalnetroPrefs.KEY_KEYBOARD_OPENING_SCREEN, "typing").commit()
        start()
        // The result "Hi. O" shows that the first letter was capitalised, the double space became
        // ". ", and back removed the k.
        tap("h", "i", "space", "space", "shift", "shift", "o", "k", "back")
        assertEquals("Hi. O", field.text.toString())
        tap("enter")
        assertEquals(EditorInfo.IME_ACTION_SEND, action)
    }

    @Test
    fun dictationIsTypedAndSavedToRecent() {
        signIn()
        CloudConsent.accept(prefs)
        start()
        dictate(1.0)
        val text = "Heard chunk 001 and it ran 1.0 seconds in 16044 bytes."
        assertEquals(text, field.text.toString())
        assertEquals(text, prefs.getString(ZalnetroPrefs.KEY_RECENT_TEXTS, ""))
        assertEquals(emptyList<Any>(), RecoveryStore(context.filesDir).listSessions())
        // A successful dictation also counts one completed session in the review engagement
        // preferences.
        assertEquals(1, context.getSharedPreferences(ReviewEngagementStore.PREFERENCES, Context.MODE_PRIVATE).getInt("completed_sessions", 0))
    }

    @Test
    fun failedDictationStaysInRecoveryWithItsMessage() {
        // Consent is never accepted here, so processing fails with REQUIRED_MESSAGE. Nothing is
        // typed, and the session stays in recovery as failed, with its manifest and the pending
        // recovery preference pointing at it.
        signIn()
        start()
        dictate(1.0)
        assertEquals("", field.text.toString())
        assertEquals(CloudConsent.REQUIRED_MESSAGE, prefs.getString(ZalnetroPrefs.KEY_LAST_KEYBOARD_STATUS, ""))
        val session = RecoveryStore(context.filesDir).listSessions().single()
        assertEquals("failed" to CloudConsent.REQUIRED_MESSAGE, session.status to session.error)
        assertEquals(session.directory.absolutePath, prefs.getString(ZalnetroPrefs.KEY_PENDING_RECOVERY_DIR, ""))
        assertEquals("failed", JSONObject(File(session.directory, "manifest.json").readText()).getString("status"))
    }
}
