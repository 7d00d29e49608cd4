/*
 * Describes a saved session directory and its audio, deriving an id from the path, a display
 * summary and whether a retry is allowed.
 */
package com.zalnetro.android.core

import java.io.File

data class RecoverySession(
    val directory: File,
    val modeLabel: String,
    val status: String,
    val error: String,
    val updatedAt: Long,
    val audioFiles: List<File>,
    val partialTranscript: File?,
    val sourceType: String,
) {
    val id: String get() = directory.absolutePath
    /**
     * Retry needs an unowned directory, a status other than recording or processing in any letter
     * case, and at least one non-empty audio file.
     */
    val isRetryable: Boolean get() = !SessionOwners.isOwned(directory) &&
        status.lowercase() !in ACTIVE_STATUSES &&
        audioFiles.any { it.isFile && it.length() > 0 }
    val summary: String get() = buildString {
        append(if (sourceType == "audio_import") "Audio import" else "Dictation")
        append(" - ")
        append(modeLabel.ifBlank { "Clean Dictation" })
        append(" - ")
        append(audioFiles.size)
        append(" saved audio file(s)")
    }

    private companion object {
        val ACTIVE_STATUSES = setOf("recording", "processing")
    }
}
