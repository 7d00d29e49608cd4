/*
 * Orders audio import transcripts newest first by comparing their creation times in reverse.
 */
package com.zalnetro.android

internal class MainActivityListAudioImportTranscriptsComparator : Comparator<AudioImportTranscriptEntry> {
         override fun compare(a: AudioImportTranscriptEntry, b: AudioImportTranscriptEntry): Int = compareValues(b.createdAtMillis, a.createdAtMillis) }
