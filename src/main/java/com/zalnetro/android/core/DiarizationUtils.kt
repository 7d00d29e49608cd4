package com.zalnetro.android.core

/** Speaker counting and diarization warnings for transcripts. */
object DiarizationUtils {
    /**
     * A label is the text after "Speaker" up to the first colon, matched only at the start of a
     * line.
     */
    private val speakerLine = Regex("(?m)^\\s*(Speaker\\s+[^:]+):", RegexOption.IGNORE_CASE)

    fun speakerCount(text: String): Int =
        speakerLine.findAll(text)
            .map { it.groupValues[1].trim().lowercase() }
            // Count labels, not visibly different casing such as "Speaker A" and "speaker a".
            .toSet()
            .size

    fun warning(text: String, mode: ZalnetroMode): String? {
        if (!mode.usesDiarization) return null
        // Zero or one distinct label gives a warning. Two or more give none.
        return when (speakerCount(text)) {
            0 -> "Speaker labels were not returned. Zalnetro saved the best available transcript."
            1 -> "Only one speaker was separated. Quiet, muffled, or overlapping voices may be merged."
            else -> null
        }
    }
}
