package com.zalnetro.android.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * Known timing keys print in this fixed order whatever their order in the JSON. Absent or
 * non-numeric keys are dropped, and values are truncated to whole milliseconds. For example,
 * total_ms 1234.9 becomes "total=1234ms".
 */
fun BackendClient.DictationProcessResult.timingSummary(): String {
    if (timings.length() == 0) return ""
    val ordered = listOf(
        "total_ms" to "total",
        "upload_validated_duration_ms" to "upload",
        "transcribed_duration_ms" to "transcribe",
        "chunks_transcribed_duration_ms" to "chunks",
        "speaker_focused_duration_ms" to "voice_focus",
        "formatted_duration_ms" to "rewrite",
        "saved_transcript_duration_ms" to "save",
        "finalize_duration_ms" to "finish",
    )
    val parts = ordered.mapNotNull { (key, label) ->
        if (!timings.has(key)) return@mapNotNull null
        // The NaN default lets a non-numeric value be skipped instead of printing as 0ms.
        val value = timings.optDouble(key, Double.NaN)
        if (value.isNaN()) null else "$label=${value.toInt()}ms"
    }.toMutableList()
    // The request type and the Voice Focus flag always come after the timings. A blank type is
    // omitted.
    timings.optString("request_type").trim().takeIf { it.isNotBlank() }?.let { parts.add("type=$it") }
    if (timings.optBoolean("speaker_focus", false)) parts.add("voiceFocus=true")
    return parts.joinToString(", ")
}


/** Secure Mode is on if either the local setting or the account setting enables it. */
fun reconciledSecureMode(localEnabled: Boolean, accountEnabled: Boolean): Boolean =
    localEnabled || accountEnabled

/** Medical Mode always forces Secure Mode for the request. */
fun secureModeForRequest(secureModeEnabled: Boolean, mode: ZalnetroMode): Boolean =
    secureModeEnabled || mode == ZalnetroMode.MEDICAL

fun BackendClient.DictationProcessResult.hasMeetingOutcomes(): Boolean =
    structuredSummary.isNotBlank() || actionItems.isNotEmpty() || decisions.isNotEmpty() || speakerSummaries.isNotEmpty()

/**
 * This returns empty only when nothing was captured. Otherwise all four sections appear, and any
 * empty one says "None captured.".
 */
fun BackendClient.DictationProcessResult.meetingOutcomesMarkdown(): String {
    if (!hasMeetingOutcomes()) return ""
    fun bullets(items: List<String>): String =
        items.takeIf { it.isNotEmpty() }?.joinToString("\n") { "- $it" } ?: "None captured."
    val speakers = speakerSummaries.takeIf { it.isNotEmpty() }?.entries
        ?.joinToString("\n") { "- **${it.key}:** ${it.value}" } ?: "None captured."
    return listOf(
        "# Meeting Outcomes",
        "## Overview\n\n${structuredSummary.ifBlank { "None captured." }}",
        "## Decisions\n\n${bullets(decisions)}",
        "## Action Items\n\n${bullets(actionItems)}",
        "## Per-Speaker Summary\n\n$speakers",
    ).joinToString("\n\n") + "\n"
}

/**
 * Unlike the markdown, this always builds a full object, even when every field is empty.
 */
fun BackendClient.DictationProcessResult.meetingOutcomesJson(): JSONObject = JSONObject()
    .put("schema_version", 1)
    .put("summary", structuredSummary)
    .put("decisions", JSONArray(decisions))
    .put("action_items", JSONArray(actionItems))
    .put("speaker_summaries", JSONObject(speakerSummaries))

/**
 * The when has no else branch, so adding a ZalnetroMode will not compile until it is mapped here.
 * POLISHED and PROFESSIONAL_EMAIL both send "professional".
 */
internal fun ZalnetroMode.backendMode(): String = when (this) {
    ZalnetroMode.POLISHED -> "professional"
    ZalnetroMode.CLEAN -> "clean_up"
    ZalnetroMode.RAW -> "raw"
    ZalnetroMode.CODER -> "coder"
    ZalnetroMode.NOTES -> "notes"
    ZalnetroMode.PROMPT -> "custom"
    ZalnetroMode.MEDICAL -> "medical_note"
    ZalnetroMode.PROFESSIONAL_EMAIL -> "professional"
    ZalnetroMode.MORE_CASUAL -> "more_casual"
    ZalnetroMode.MEETING -> "meeting"
}
