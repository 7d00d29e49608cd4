/*
 * Holds one imported-audio transcript record: its identity, mode, creation time, source name,
 * paths to its output files, and a preview with its character count.
 */
package com.zalnetro.android

internal data class AudioImportTranscriptEntry(
    val id: String,
    val title: String,
    val importType: String,
    val mode: String,
    val createdAtMillis: Long,
    val sourceName: String,
    val finalOutputPath: String,
    val rawTranscriptPath: String,
    val outcomesPath: String,
    val sessionPath: String,
    val preview: String,
    val characterCount: Int,
)
