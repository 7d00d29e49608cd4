/*
 * Separates dictation imports from meeting imports and picks the transcription mode that each
 * import uses.
 */
package com.zalnetro.android

import android.content.SharedPreferences

import com.zalnetro.android.core.ZalnetroMode

internal enum class AudioImportKind(val displayName: String) {
    DICTATION("Dictation import"),
    MEETING("Meeting import"),
    ;

    fun modeForImport(prefs: SharedPreferences): ZalnetroMode =
        when (this) {
            // Meeting imports always use meeting mode, whatever the stored preferences hold.
            MEETING -> ZalnetroMode.MEETING
            DICTATION -> {
                val favoriteModes =
                    ZalnetroMode.favoriteModesFromValue(prefs.getString("favorite_modes", ""))
                // Resolves the saved default mode against the favorites list, and swaps any mode
                // that uses diarization for CLEAN in dictation imports.
                ZalnetroMode.defaultModeFromValue(
                    prefs.getString("default_mode", ZalnetroMode.defaultMode.name),
                    favoriteModes,
                ).let { mode -> if (mode.usesDiarization) ZalnetroMode.CLEAN else mode }
            }
        }
}
