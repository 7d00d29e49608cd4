/*
 * Drives MainActivity's audio import and recovery flows under Robolectric against a BackendStandIn
 * server. Before each test, signIn stores the server URL and a login token in the activity's
 * preferences and records cloud consent. Each test then calls importAudio on the UI thread and
 * uses settle, which waits up to ten seconds for busy to clear. Results are checked through
 * listAudioImportTranscripts, the saved files, preference keys, RecoveryStore, and the Tools and
 * Recent screens.
 */
package com.zalnetro.android

import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.zalnetro.android.core.CloudConsent
import com.zalnetro.android.core.RecoveryStore
import com.zalnetro.android.core.ZalnetroPrefs
import com.zalnetro.stubs.BackendStandIn
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImportRecoveryTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val server: BackendStandIn = TestHost.standIn()
    private val activity get() = compose.activity
    private val prefs get() = activity.prefs

    @Before
    fun signIn() {
        // Logs in directly over HTTP without going through the UI, so every test starts signed in.
        val token = com.zalnetro.android.core.BackendClient(server.url).login(TestHost.EMAIL, TestHost.PASSWORD).getString("token")
        prefs.edit().putString(ZalnetroPrefs.KEY_BACKEND_URL, server.url).putString(ZalnetroPrefs.KEY_BACKEND_TOKEN, token).commit()
        CloudConsent.accept(prefs)
    }

    @After
    fun tearDown() = server.close()

    private fun settle() {
        // Waiting for busy to clear first means the background work has finished before
        // waitForIdle lets Compose show its result.
        compose.waitUntil(10_000) { !activity.busy }
        compose.waitForIdle()
    }

    private fun import(kind: AudioImportKind, file: File) {
        compose.runOnUiThread { activity.importAudio(kind, Uri.fromFile(file)) }
        settle()
    }

    private fun audio(name: String, seconds: Double) = TestHost.wav(File(activity.cacheDir, name), seconds)

    @Test
    fun dictationImportsAreSplitSavedAndListedNewestFirst() {
        import(AudioImportKind.DICTATION, audio("first.wav", 1.0))
        // A short pause keeps the two imports apart in time, so the newest-first order can be
        // checked.
        Thread.sleep(5)
        import(AudioImportKind.DICTATION, audio("long-talk.wav", 250.0))
        val entries = activity.listAudioImportTranscripts()
        assertEquals(listOf("long-talk", "first"), entries.map { it.title })
        val latest = entries.first()
        assertEquals(
            "Heard chunk 001 and it ran 240.0 seconds in 3840044 bytes.\nHeard chunk 002 and it ran 10.0 seconds in 160044 bytes.",
            File(latest.finalOutputPath).readText(),
        )
        // The newest output path is also stored under KEY_LATEST_IMPORT_OUTPUT_PATH.
        assertEquals(latest.finalOutputPath, prefs.getString(ZalnetroPrefs.KEY_LATEST_IMPORT_OUTPUT_PATH, ""))
        assertTrue(activity.importMessage.startsWith("Saved Dictation import: long-talk.wav (Clean Dictation, 2 chunk(s))."))
        compose.onNodeWithText("Tools").performScrollTo().performClick()
        compose.onNodeWithText("long-talk").performScrollTo()
        // A successful import leaves no recovery session behind.
        assertEquals(emptyList<Any>(), RecoveryStore(activity.filesDir).listSessions())
    }

    @Test
    fun meetingImportSavesOutcomes() {
        import(AudioImportKind.MEETING, audio("standup.wav", 2.0))
        val entry = activity.listAudioImportTranscripts().single()
        assertEquals("Meeting", entry.mode)
        // A meeting import keeps a raw transcript with one speaker turn per line. It also writes a
        // separate outcomes file that starts with an overview of speakers and turns.
        assertEquals("Speaker 1: heard chunk 001\nSpeaker 2: it ran 2.0 seconds in 32044 bytes", File(entry.rawTranscriptPath).readText())
        val outcomes = File(entry.outcomesPath).readText()
        assertTrue(outcomes, outcomes.startsWith("# Meeting Outcomes\n\n## Overview\n\n2 speakers discussed 2 turns."))
    }

    @Test
    fun emptyFileIsRefused() {
        import(AudioImportKind.DICTATION, File(activity.cacheDir, "empty.m4a").apply { writeBytes(ByteArray(0)) })
        assertEquals("Selected audio file was empty.", activity.importMessage)
        assertEquals(emptyList<Any>(), activity.listAudioImportTranscripts())
    }

    @Test
    fun failedImportIsRetriedFromRecoveryIntoRecent() {
        val token = prefs.getString(ZalnetroPrefs.KEY_BACKEND_TOKEN, "")
        // With the token removed, the import fails on sign-in, but the audio is kept in recovery
        // and the message asks the user to sign in again and tap Retry.
        prefs.edit().remove(ZalnetroPrefs.KEY_BACKEND_TOKEN).commit()
        compose.onNodeWithText("Tools").performScrollTo().performClick()
        compose.onNodeWithText("Nothing to recover.").assertExists()
        import(AudioImportKind.DICTATION, audio("offline.wav", 1.0))
        assertEquals("Your Zalnetro sign-in needs attention. Audio was saved; sign in again, then tap Retry.", activity.importMessage)
        // Putting the token back before Retry lets the retry succeed. The text moves to Recent and
        // the recovery store is emptied.
        prefs.edit().putString(ZalnetroPrefs.KEY_BACKEND_TOKEN, token).commit()
        compose.onNodeWithText("Retry").performScrollTo().performClick()
        settle()
        assertEquals("Retry saved to Recent.", activity.recoveryMessage)
        assertEquals(emptyList<Any>(), RecoveryStore(activity.filesDir).listSessions())
        compose.onNodeWithText("Recent").performScrollTo().performClick()
        compose.onNodeWithText("Heard chunk 001 and it ran 1.0 seconds in 16044 bytes.").assertExists()
    }

    @Test
    fun recoverySessionIsDeleted() {
        prefs.edit().remove(ZalnetroPrefs.KEY_BACKEND_TOKEN).commit()
        import(AudioImportKind.DICTATION, audio("kept.wav", 1.0))
        val session = RecoveryStore(activity.filesDir).listSessions().single()
        // The failed session's directory is remembered under KEY_PENDING_RECOVERY_DIR. Delete
        // removes both the directory and that preference value.
        assertEquals(session.directory.absolutePath, prefs.getString(ZalnetroPrefs.KEY_PENDING_RECOVERY_DIR, ""))
        compose.onNodeWithText("Tools").performScrollTo().performClick()
        compose.onNodeWithText("Delete").performScrollTo().performClick()
        assertTrue(!session.directory.exists())
        assertEquals("", prefs.getString(ZalnetroPrefs.KEY_PENDING_RECOVERY_DIR, ""))
    }
}
