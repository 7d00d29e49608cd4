/*
 * Captures a session's mode, writing context and recording flags from SharedPreferences, saves
 * them as settings.properties in the session directory, and reads them back. capture turns
 * voiceFocus off for diarization modes. save writes through SessionFiles so the file is replaced
 * atomically. load returns null when the file is absent and uses defaults for missing keys other
 * than mode.
 */
package com.zalnetro.android.core

import android.content.SharedPreferences
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Properties

internal data class SessionSettings(
    val mode: ZalnetroMode,
    val context: WritingContext,
    val voiceFocus: Boolean,
    val whisper: Boolean,
    val secure: Boolean
) {
    fun save(dir: File) {
        val props = Properties().apply {
            setProperty("mode", mode.name)
            setProperty("style", context.styleProfile)
            setProperty("vocabulary", context.vocabulary)
            setProperty("corrections", context.corrections)
            setProperty("snippets", context.snippets)
            setProperty("spoken", context.spokenLanguage)
            setProperty("output", context.outputLanguage)
            setProperty("voiceFocus", voiceFocus.toString())
            setProperty("whisper", whisper.toString())
            setProperty("secure", secure.toString())
        }
        // The properties are serialized to memory first so the whole byte array goes through the
        // atomic write.
        val data = ByteArrayOutputStream().let { output ->
            props.store(output, "Zalnetro session settings")
            output.toByteArray()
        }
        SessionFiles.write(File(dir, "settings.properties"), data)
    }

    companion object {
        fun capture(prefs: SharedPreferences, mode: ZalnetroMode) = SessionSettings(
            mode = mode,
            context = WritingContext.fromPrefs(prefs),
            voiceFocus = prefs.getBoolean("voice_focus", false) && !mode.usesDiarization,
            whisper = prefs.getBoolean("whisper_mode", false),
            secure = prefs.getBoolean("secure_mode", false)
        )

        fun load(dir: File): SessionSettings? {
            val file = File(dir, "settings.properties")
            // A session with no settings file yields null rather than defaults.
            if (!file.isFile) return null
            val props = Properties().also { loaded -> file.inputStream().use { input -> loaded.load(input) } }
            return SessionSettings(
                mode = ZalnetroMode.valueOf(props.getProperty("mode")),
                context = WritingContext(
                    props.getProperty("style", ""),
                    props.getProperty("vocabulary", ""),
                    props.getProperty("corrections", ""),
                    props.getProperty("snippets", ""),
                    props.getProperty("spoken", "auto"),
                    props.getProperty("output", "same")
                ),
                voiceFocus = props.getProperty("voiceFocus", "false").toBoolean(),
                whisper = props.getProperty("whisper", "false").toBoolean(),
                secure = props.getProperty("secure", "false").toBoolean()
            )
        }
    }
}
