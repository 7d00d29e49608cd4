package com.zalnetro.android.core

import java.io.BufferedOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class OpenAiClient(
    private val apiKey: String,
    private val cloudConsent: () -> Boolean = { false },
    private val baseUrl: String = BASE_URL,
) {
    fun transcribe(audioFile: File, context: WritingContext): String {
        // Consent is checked before anything else, so no audio leaves the device without it.
        CloudConsent.requireAccepted(cloudConsent())
        require(apiKey.isNotBlank()) { "OpenAI API key is missing." }
        require(audioFile.exists() && audioFile.length() > 0L) { "Recorded audio file is empty." }
        val fields = mutableMapOf(
            "model" to TRANSCRIPTION_MODEL,
            "response_format" to "text",
        )
        // Language is only sent when the context supplies one; otherwise the service detects it.
        context.transcriptionLanguageCode()?.let { fields["language"] = it }
        val body = postMultipart(
            url = "${baseUrl.trimEnd('/')}$TRANSCRIPTIONS_PATH",
            fields = fields,
            audioFile = audioFile,
            readTimeout = AUDIO_READ_TIMEOUT_MS,
        )
        // With response_format "text" the body is the transcript itself, not JSON.
        return body.trim().ifBlank {
            throw IOException("No speech detected. Try speaking closer to the microphone.")
        }
    }

    fun transcribeDiarized(audioFile: File, context: WritingContext): String {
        CloudConsent.requireAccepted(cloudConsent())
        require(apiKey.isNotBlank()) { "OpenAI API key is missing." }
        require(audioFile.exists() && audioFile.length() > 0L) { "Recorded audio file is empty." }
        val fields = mutableMapOf(
            "model" to DIARIZATION_MODEL,
            "response_format" to "diarized_json",
        )
        context.transcriptionLanguageCode()?.let { fields["language"] = it }
        val body = postMultipart(
            url = "${baseUrl.trimEnd('/')}$TRANSCRIPTIONS_PATH",
            fields = fields,
            audioFile = audioFile,
            readTimeout = AUDIO_READ_TIMEOUT_MS,
        )
        return extractDiarizedText(body).trim().ifBlank {
            throw IOException("No speech detected. Try speaking closer to the microphone.")
        }
    }

    fun formatTranscript(transcript: String, mode: ZalnetroMode, context: WritingContext): String {
        CloudConsent.requireAccepted(cloudConsent())
        val normalizedTranscript = transcript.trim()
            .let { if (mode == ZalnetroMode.RAW) it else context.applySnippets(it) }
        if (normalizedTranscript.isBlank()) {
            throw IOException("No speech detected. Try a slightly longer recording.")
        }
        val extraContext = if (mode == ZalnetroMode.RAW) "" else context.instructionSuffix()
        // Modes that skip formatting return without a network call unless the context adds
        // instructions; consent is still required above.
        if (mode.skipsFormattingByDefault && extraContext.isBlank()) {
            return normalizedTranscript
        }
        // Blank parts are dropped, so RAW mode or an empty suffix adds no stray blank paragraphs.
        val instructions = listOf(
            mode.instructions,
            ZalnetroMode.TRANSCRIPT_CONTENT_SAFETY_INSTRUCTION,
            extraContext,
        )
            .filter { it.isNotBlank() }
            .joinToString("\n\n")
        val payload = JSONObject()
            .put("model", FORMATTING_MODEL)
            .put("instructions", instructions)
            .put("input", normalizedTranscript)
            .toString()

        val connection = (URL("${baseUrl.trimEnd('/')}$RESPONSES_PATH").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = TEXT_READ_TIMEOUT_MS
            doOutput = true
            setRequestProperty("Authorization", "Bearer $apiKey")
            setRequestProperty("Content-Type", "application/json")
        }

        connection.outputStream.use { it.write(payload.toByteArray()) }
        val body = readBody(connection)
        if (connection.responseCode !in 200..299) {
            throw IOException(friendlyError(connection, "formatting", body))
        }
        val formatted = extractOutputText(body).trim()
        if (formatted.isBlank()) throw IOException("OpenAI returned an empty formatted result.")
        // A reply that matches a known refusal phrase is dropped and the cleaned transcript is
        // returned instead, so the user never gets a refusal pasted in place of their words.
        if (looksLikeFormatterRefusal(formatted)) return normalizedTranscript
        return formatted
    }

    private fun postMultipart(url: String, fields: Map<String, String>, audioFile: File, readTimeout: Int): String {
        // The boundary is based on the current time and must not occur inside any field or the
        // audio bytes.
        val boundary = "ZalnetroBoundary${System.currentTimeMillis()}"
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = CONNECT_TIMEOUT_MS
            this.readTimeout = readTimeout
            doOutput = true
            setRequestProperty("Authorization", "Bearer $apiKey")
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        }

        // Closing the stream here flushes the buffer, so the whole body is sent before the
        // response is read.
        BufferedOutputStream(connection.outputStream).use { out ->
            fields.forEach { (name, value) -> writeFormField(out, boundary, name, value) }
            writeFileField(out, boundary, "file", audioFile.name, audioFile.contentType(), audioFile)
            // The closing delimiter ends with "--" to mark the last part of the multipart body.
            out.writeUtf8("--$boundary--\r\n")
        }

        val response = readBody(connection)
        if (connection.responseCode !in 200..299) {
            throw IOException(friendlyError(connection, "transcription", response))
        }
        return response
    }

    // Error statuses are read from errorStream, which can be null; that case yields an empty
    // string.
    private fun readBody(connection: HttpURLConnection): String =
        (if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream)
            ?.bufferedReader(Charsets.UTF_8)
            ?.use { it.readText() }
            .orEmpty()

    // Prefers the API's error.message; when the body is not JSON or has no message, it uses the
    // first 260 characters of the raw body.
    private fun errorMessage(body: String): String = try {
        JSONObject(body).optJSONObject("error")?.optString("message")
            ?.takeIf { it.isNotBlank() } ?: body.take(MAX_ERROR_CHARS)
    } catch (_: Exception) {
        body.take(MAX_ERROR_CHARS)
    }

    private fun friendlyError(connection: HttpURLConnection, action: String, body: String): String {
        val message = errorMessage(body)
        // Only the 400 and fallback cases append the server message; the other statuses give a
        // fixed hint.
        return when (val code = connection.responseCode) {
            401, 403 -> "OpenAI API key was rejected. Rebuild with a valid key or paste one in Zalnetro settings."
            400 -> if (action == "transcription") "OpenAI could not process the audio. Try a slightly longer, clearer recording. $message"
                else "OpenAI $action failed ($code): $message"
            408 -> "OpenAI $action timed out. Try again on a stronger connection."
            413 -> "Recording is too large. Zalnetro saved recovery audio for retry."
            429 -> "OpenAI rate limit or quota was reached. Try again later."
            in 500..599 -> "OpenAI service error while $action. Try again in a minute."
            else -> "OpenAI $action failed ($code): $message"
        }
    }

    // Tries top-level output_text, then text inside output[].content[], and finally returns the
    // raw body unchanged.
    private fun extractOutputText(body: String): String {
        return try {
            val json = JSONObject(body)
            json.optString("output_text").takeIf { it.isNotBlank() }
                ?: findTextInOutput(json)
                ?: body
        } catch (_: Exception) { body }
    }

    private fun looksLikeFormatterRefusal(text: String): Boolean {
        // Whitespace is collapsed and case lowered so that line breaks or capitals do not stop a
        // phrase match.
        val normalized = text.replace(Regex("\\s+"), " ").trim().lowercase()
        return refusalPhrases.any { normalized.contains(it) }
    }

    private fun extractDiarizedText(body: String): String {
        return try {
            val json = JSONObject(body)
            findDiarizedTurns(json)?.let(::toSpeakerLines)
                ?: json.optString("text").ifBlank { body }
        } catch (_: Exception) {
            body
        }
    }

    private fun findDiarizedTurns(obj: JSONObject): JSONArray? {
        // Keys are tried in this order, and the first array found is returned as is, before any
        // nested search.
        listOf("turns", "segments", "utterances", "entries").forEach { key ->
            obj.optJSONArray(key)?.let { return it }
        }
        obj.optJSONArray("words")?.let { return wordsToTurns(it) }
        val keys = obj.keys()
        while (keys.hasNext()) {
            val child = obj.opt(keys.next())
            when (child) {
                is JSONObject -> findDiarizedTurns(child)?.let { return it }
                is JSONArray -> findDiarizedTurns(child)?.let { return it }
            }
        }
        return null
    }

    private fun findDiarizedTurns(arr: JSONArray): JSONArray? {
        // This check must come first because looksLikeTurnArray returns true for an empty array.
        if (arr.length() == 0) return null
        if (looksLikeTurnArray(arr)) return arr
        wordsToTurns(arr).takeIf { it.length() > 0 }?.let { return it }
        for (index in 0 until arr.length()) {
            val child = arr.optJSONObject(index) ?: continue
            findDiarizedTurns(child)?.let { return it }
        }
        return null
    }

    private fun looksLikeTurnArray(arr: JSONArray): Boolean {
        for (index in 0 until arr.length()) {
            // Every element must be an object with both text and a speaker; one bad element
            // rejects the whole array.
            val item = arr.optJSONObject(index) ?: return false
            if (turnText(item).isBlank() || speakerKey(item).isBlank()) return false
        }
        return true
    }

    private fun wordsToTurns(words: JSONArray): JSONArray {
        val turns = JSONArray()
        var currentSpeaker: String? = null
        val currentWords = mutableListOf<String>()

        fun flush() {
            val speaker = currentSpeaker ?: return
            if (speaker.isBlank() || currentWords.isEmpty()) return
            turns.put(JSONObject().put("speaker", speaker).put("text", currentWords.joinToString(" ")))
            currentWords.clear()
        }

        for (index in 0 until words.length()) {
            // A single non-object entry makes the whole array unusable as words; the empty result
            // lets the array search go on to look inside child objects.
            val word = words.optJSONObject(index) ?: return JSONArray()
            val speaker = speakerKey(word)
            val text = word.optString("word").ifBlank { word.optString("text") }.trim()
            if (speaker.isBlank() || text.isBlank()) continue
            // Words are grouped while the speaker stays the same, so speakers A, A, B, A give
            // three turns: "A: w1 w2", "B: w3", "A: w4".
            if (currentSpeaker != null && currentSpeaker != speaker) flush()
            currentSpeaker = speaker
            currentWords.add(text)
        }
        flush()
        return turns
    }

    private fun toSpeakerLines(arr: JSONArray): String {
        val labels = linkedMapOf<String, String>()
        val lines = mutableListOf<String>()
        for (index in 0 until arr.length()) {
            val turn = arr.optJSONObject(index) ?: continue
            // Turns with no speaker field all share one key and so one label.
            val key = speakerKey(turn).ifBlank { "speaker" }
            // Labels are numbered by first appearance, so keys "spk_2", "spk_0", "spk_2" become
            // Speaker 1, Speaker 2, Speaker 1, whatever the raw ids are.
            val label = labels.getOrPut(key) { "Speaker ${labels.size + 1}" }
            val text = turnText(turn).replace(Regex("\\s+"), " ").trim()
            if (text.isNotBlank()) lines.add("$label: $text")
        }
        return lines.joinToString("\n\n")
    }

    private fun speakerKey(obj: JSONObject): String =
        listOf("speaker", "speaker_id", "speaker_label", "label", "participant", "channel", "speaker_index")
            .firstNotNullOfOrNull { key -> obj.optString(key).takeIf { it.isNotBlank() } }
            .orEmpty()

    private fun turnText(obj: JSONObject): String =
        listOf("text", "transcript", "content").firstNotNullOfOrNull { key ->
            obj.optString(key).takeIf { it.isNotBlank() }
        }.orEmpty()

    private fun findTextInOutput(obj: JSONObject): String? {
        val output = obj.optJSONArray("output") ?: return null
        val parts = mutableListOf<String>()
        for (i in 0 until output.length()) {
            val content = output.optJSONObject(i)?.optJSONArray("content") ?: continue
            collectTextInto(content, parts)
        }
        return parts.joinToString("\n").takeIf { it.isNotBlank() }
    }

    private fun collectTextInto(arr: JSONArray, parts: MutableList<String>) {
        for (j in 0 until arr.length()) {
            val item = arr.optJSONObject(j) ?: continue
            val text = item.optString("text").takeIf { it.isNotBlank() }
                ?: item.optString("output_text").takeIf { it.isNotBlank() }
            if (text != null) parts.add(text)
        }
    }

    private fun writeFormField(out: OutputStream, boundary: String, name: String, value: String) {
        out.writeUtf8("--$boundary\r\n")
        out.writeUtf8("Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
        out.writeUtf8("$value\r\n")
    }

    private fun writeFileField(
        out: OutputStream,
        boundary: String,
        name: String,
        fileName: String,
        contentType: String,
        file: File,
    ) {
        out.writeUtf8("--$boundary\r\n")
        out.writeUtf8("Content-Disposition: form-data; name=\"$name\"; filename=\"$fileName\"\r\n")
        out.writeUtf8("Content-Type: $contentType\r\n\r\n")
        file.inputStream().use { input -> input.copyTo(out) }
        out.writeUtf8("\r\n")
    }

    // Kotlin's toByteArray defaults to UTF-8, which keeps the headers and field values consistent
    // with the request body.
    private fun OutputStream.writeUtf8(value: String) = write(value.toByteArray())

    // Unknown extensions are sent as a generic binary type.
    private fun File.contentType(): String = when (extension.lowercase()) {
        "wav" -> "audio/wav"
        "m4a", "mp4" -> "audio/mp4"
        "mp3" -> "audio/mpeg"
        "ogg", "oga" -> "audio/ogg"
        "webm" -> "audio/webm"
        else -> "application/octet-stream"
    }

    companion object {
        private const val MAX_ERROR_CHARS = 260
        private const val CONNECT_TIMEOUT_MS = 30_000
        private const val TEXT_READ_TIMEOUT_MS = 120_000
        /**
         * Audio uploads get a longer read timeout than text formatting, since transcription takes
         * longer.
         */
        private const val AUDIO_READ_TIMEOUT_MS = 180_000
        const val BASE_URL = "https://api.openai.com/v1"
        private const val TRANSCRIPTIONS_PATH = "/audio/transcriptions"
        private const val RESPONSES_PATH = "/responses"
        private const val TRANSCRIPTION_MODEL = "gpt-4o-mini-transcribe"
        private const val DIARIZATION_MODEL = "gpt-4o-transcribe-diarize"
        private const val FORMATTING_MODEL = "gpt-4.1-mini"
        private val refusalPhrases = listOf(
            "i'm sorry, but i can't assist",
            "i am sorry, but i cannot assist",
            "sorry, but i can't assist",
            "sorry, but i cannot assist",
            "i can't assist with that request",
            "i cannot assist with that request",
            "i can't help with that request",
            "i cannot help with that request",
            "i'm here to help with respectful",
            "i am here to help with respectful",
        )
    }
}
