package com.zalnetro.android.core

import java.io.BufferedOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class BackendClient(
    private val baseUrl: String,
    private val token: String = "",
    private val deviceId: String = "",
    private val appVersion: String = "0.1.0",
    private val secureModeEnabled: Boolean = false,
    private val cloudConsent: () -> Boolean = { false }
) {
    data class DictationProcessResult(
        val rawTranscript: String,
        val finalOutput: String,
        val warning: String = "",
        val requestId: String = "",
        val chunkCount: Int = 1,
        val failedChunks: List<Int> = emptyList(),
        val chunkErrors: JSONObject = JSONObject(),
        val chunkResults: List<ChunkResult> = emptyList(),
        val retryableChunks: List<Int> = emptyList(),
        val partial: Boolean = false,
        val timings: JSONObject = JSONObject(),
        // Structured meeting outputs; empty when the server sends none.
        val structuredSummary: String = "",
        val actionItems: List<String> = emptyList(),
        val decisions: List<String> = emptyList(),
        val speakerSummaries: Map<String, String> = emptyMap()
    )

    data class ChunkResult(
        val chunkIndex: Int,
        val transcript: String,
        val success: Boolean,
        val error: String,
        val durationSeconds: Double,
        val retryable: Boolean
    )

    fun health(): JSONObject = requestJson("GET", "/health")

    fun login(email: String, password: String): JSONObject = requestJson(
        "POST",
        "/auth/login",
        JSONObject()
            .put("email", email.trim())
            .put("password", password),
        includeAuth = false
    )

    fun me(): JSONObject = requestJson("GET", "/me", includeAuth = true)

    fun deleteAccount() {
        val response = requestJson("DELETE", "/account", includeAuth = true)
        if (!response.optBoolean("ok", false)) {
            throw IOException("Zalnetro did not confirm account deletion. Please retry or contact support.")
        }
    }

    fun entitlement(): JSONObject = requestJson("GET", "/entitlements/me", includeAuth = true)

    fun preferences(): JSONObject = requestJson("GET", "/preferences", includeAuth = true)
        .optJSONObject("preferences")
        ?: throw IOException("Zalnetro did not return account preferences.")

    fun patchPreferences(preferences: JSONObject): JSONObject =
        requestJson(
            "PATCH",
            "/preferences",
            JSONObject().put("preferences", preferences),
            includeAuth = true
        ).optJSONObject("preferences")
            ?: throw IOException("Zalnetro did not confirm account preferences.")

    fun registerDevice(deviceName: String, deviceIdentifier: String): JSONObject = requestJson(
        "POST",
        "/devices/register",
        JSONObject()
            .put("platform", "android")
            .put("app_version", appVersion)
            .put("device_name", deviceName)
            .put("device_identifier", deviceIdentifier),
        includeAuth = true
    )

    fun personalization(): JSONObject = requestJson("GET", "/personalization", includeAuth = true)

    fun patchPersonalization(categories: JSONObject, syncEnabled: Boolean? = null): JSONObject {
        val payload = JSONObject().put("categories", categories)
        syncEnabled?.let { payload.put("sync_enabled", it) }
        return requestJson("PATCH", "/personalization", payload, includeAuth = true)
    }

    fun voiceProfile(): JSONObject = requestJson("GET", "/voice-profile", includeAuth = true)

    fun uploadVoiceProfileSample(slot: Int, audioFile: File, durationSeconds: Double = 6.0): JSONObject {
        require(slot in 1..2) { "Voice sample slot must be 1 or 2." }
        val responseText = postMultipartNamed(
            "/voice-profile/samples/$slot",
            mapOf(
                "duration_seconds" to durationSeconds.toString(),
                "activate" to "true"
            ),
            fileField = "audio",
            audioFile = audioFile
        )
        return JSONObject(responseText)
    }

    fun activateVoiceProfileSample(slot: Int): JSONObject =
        requestJson("PUT", "/voice-profile/active/$slot", JSONObject(), includeAuth = true)

    fun deleteVoiceProfileSample(slot: Int): JSONObject {
        require(slot in 1..2)
        val payload = requestJson("DELETE", "/voice-profile/samples/$slot", includeAuth = true)
        val samples = payload.optJSONArray("samples")?.let { array ->
            List(array.length()) { array.getJSONObject(it).getInt("slot") }
        }
        VoiceDeletion.requireDeleted(slot, samples)
        return payload
    }

    fun transcribe(
        audioFile: File,
        context: WritingContext,
        mode: ZalnetroMode = ZalnetroMode.CLEAN,
        sourceType: String = "microphone",
        speakerFocus: Boolean = false,
        voiceReferenceFile: File? = null
    ): String {
        require(token.isNotBlank()) { "Zalnetro account sign-in is missing." }
        require(audioFile.exists() && audioFile.length() > 0L) { "Recorded audio file is empty." }

        // Speaker focus is only sent for modes that don't already diarize; either one turns on diarization.
        val sendSpeakerFocus = speakerFocus && !mode.usesDiarization
        val diarize = mode.usesDiarization || sendSpeakerFocus
        val responseText = postMultipart(
            "/transcribe",
            buildMap {
                put("platform", "android")
                put("app_version", appVersion)
                put("mode", mode.backendMode())
                put("secure_mode", secureModeForRequest(secureModeEnabled, mode).toString())
                put("source_type", sourceType)
                put("diarize", diarize.toString())
                put("speaker_focus", sendSpeakerFocus.toString())
                if (deviceId.isNotBlank()) {
                    put("device_id", deviceId)
                }
                context.transcriptionLanguageCode()?.let { put("language", it) }
            },
            audioFile,
            voiceReferenceFile
        )

        val transcript = JSONObject(responseText).optString("transcript").trim()
        if (transcript.isBlank()) {
            throw IOException("No speech detected. Try speaking closer to the microphone.")
        }
        return transcript
    }

    fun rewrite(text: String, mode: ZalnetroMode, context: WritingContext): String {
        require(token.isNotBlank()) { "Zalnetro account sign-in is missing." }
        val sourceText = context.applySnippets(text.trim())
        if (sourceText.isBlank()) {
            throw IOException("No speech detected. Try a slightly longer recording.")
        }

        if (!mode.skipsFormattingByDefault || context.instructionSuffix().isNotBlank() || context.shouldTranslate()) {
            val payload = JSONObject()
                .put("text", sourceText)
                .put("mode", mode.backendMode())
                .put("spoken_language", context.spokenLanguage)
                .put("output_language", context.outputLanguageCode())
                .put(
                    "custom_instruction",
                    listOf(
                        mode.instructions,
                        ZalnetroMode.TRANSCRIPT_CONTENT_SAFETY_INSTRUCTION,
                        context.instructionSuffix()
                    ).filter { it.isNotBlank() }.joinToString("\n\n")
                )
                .put("platform", "android")
                .put("app_version", appVersion)
                .put("device_id", deviceId)
                .put("secure_mode", secureModeForRequest(secureModeEnabled, mode))
            val output = requestJson("POST", "/rewrite", payload, includeAuth = true)
                .optString("output")
                .trim()
            if (output.isBlank()) {
                throw IOException("Zalnetro returned an empty formatted result.")
            }
            // A formatter filter-refusal message must never replace the user's dictated words. Keep
            // the deterministic local text instead.
            if (!looksLikeFormatterRefusal(output)) {
                return output
            }
        }
        return sourceText
    }

    fun processDictation(
        audioFile: File,
        context: WritingContext,
        mode: ZalnetroMode = ZalnetroMode.CLEAN,
        sourceType: String = "microphone",
        speakerFocus: Boolean = false,
        voiceReferenceFile: File? = null
    ): DictationProcessResult {
        require(token.isNotBlank()) { "Zalnetro account sign-in is missing." }
        require(audioFile.exists() && audioFile.length() > 0L) { "Recorded audio file is empty." }

        val customInstruction = if (mode == ZalnetroMode.RAW) "" else context.instructionSuffix()
        val formatOutput = !mode.skipsFormattingByDefault || customInstruction.isNotBlank() || context.shouldTranslate()
        // Speaker focus is only sent for modes that don't already diarize; either one turns on diarization.
        val sendSpeakerFocus = speakerFocus && !mode.usesDiarization
        val diarize = mode.usesDiarization || sendSpeakerFocus
        val responseText = postMultipart(
            "/dictation/process",
            buildMap {
                put("platform", "android")
                put("app_version", appVersion)
                put("mode", mode.backendMode())
                put("output_language", context.outputLanguageCode())
                put("secure_mode", secureModeForRequest(secureModeEnabled, mode).toString())
                put("source_type", sourceType)
                put("diarize", diarize.toString())
                put("speaker_focus", sendSpeakerFocus.toString())
                put("format_output", formatOutput.toString())
                put("custom_instruction", customInstruction)
                put("snippet_rules", if (mode != ZalnetroMode.RAW) context.snippets else "")
                put("client_request_id", UUID.randomUUID().toString())
                if (deviceId.isNotBlank()) {
                    put("device_id", deviceId)
                }
                context.transcriptionLanguageCode()?.let { put("language", it) }
            },
            audioFile,
            voiceReferenceFile
        )

        val payload = JSONObject(responseText)
        val raw = payload.optString("raw_transcript").trim()
        val rawFormattedOutput = payload.optString("final_output").trim()
        if (raw.isBlank() && rawFormattedOutput.isBlank()) {
            throw IOException("No speech detected. Try speaking closer to the microphone.")
        }
        // A filter-refusal string as the formatter output falls back to the raw transcript.
        val finalOutput = if (looksLikeFormatterRefusal(rawFormattedOutput)) raw else rawFormattedOutput
        return DictationProcessResult(
            rawTranscript = raw,
            finalOutput = finalOutput,
            warning = payload.optString("warning").trim(),
            requestId = payload.optString("request_id").trim(),
            chunkCount = payload.optInt("chunk_count", 1),
            failedChunks = payload.intList("failed_chunks"),
            chunkErrors = payload.optJSONObject("chunk_errors") ?: JSONObject(),
            chunkResults = payload.chunkResults(),
            retryableChunks = payload.intList("retryable_chunks"),
            partial = payload.optBoolean("partial", false),
            timings = payload.optJSONObject("timings") ?: JSONObject(),
            structuredSummary = payload.optString("structured_summary").trim(),
            actionItems = payload.stringList("action_items"),
            decisions = payload.stringList("decisions"),
            speakerSummaries = payload.stringMap("speaker_summaries")
        )
    }

    /**
     * Chunked processing: uploads several audio chunks with their 1-based, unique chunk indexes.
     */
    fun processDictationChunks(
        audioFiles: List<File>,
        context: WritingContext,
        mode: ZalnetroMode = ZalnetroMode.CLEAN,
        sourceType: String = "microphone",
        speakerFocus: Boolean = false,
        voiceReferenceFile: File? = null,
        chunkIndexes: List<Int> = audioFiles.indices.map { it + 1 }
    ): DictationProcessResult {
        require(token.isNotBlank()) { "Zalnetro account sign-in is missing." }
        require(audioFiles.isNotEmpty()) { "Recorded audio file is empty." }
        require(audioFiles.all { it.exists() && it.length() > 0L }) { "Recorded audio file is empty." }
        require(chunkIndexes.size == audioFiles.size && chunkIndexes.all { it > 0 } && chunkIndexes.distinct().size == chunkIndexes.size) {
            "Audio chunk indexes are invalid."
        }

        val customInstruction = if (mode == ZalnetroMode.RAW) "" else context.instructionSuffix()
        val formatOutput = !mode.skipsFormattingByDefault || customInstruction.isNotBlank() || context.shouldTranslate()
        // Same speaker focus / diarization rule as processDictation.
        val sendSpeakerFocus = speakerFocus && !mode.usesDiarization
        val diarize = mode.usesDiarization || sendSpeakerFocus
        val responseText = postMultipartFiles(
            path = "/dictation/process/chunked",
            fields = buildMap {
                put("platform", "android")
                put("app_version", appVersion)
                put("mode", mode.backendMode())
                put("output_language", context.outputLanguageCode())
                put("secure_mode", secureModeForRequest(secureModeEnabled, mode).toString())
                put("source_type", sourceType)
                put("diarize", diarize.toString())
                put("speaker_focus", sendSpeakerFocus.toString())
                put("format_output", formatOutput.toString())
                put("custom_instruction", customInstruction)
                put("snippet_rules", if (mode != ZalnetroMode.RAW) context.snippets else "")
                put("client_request_id", UUID.randomUUID().toString())
                put("chunk_indexes", chunkIndexes.joinToString(","))
                if (deviceId.isNotBlank()) {
                    put("device_id", deviceId)
                }
                context.transcriptionLanguageCode()?.let { put("language", it) }
            },
            fileField = "audio_chunks",
            audioFiles = audioFiles,
            voiceReferenceFile = voiceReferenceFile
        )

        val payload = JSONObject(responseText)
        val raw = payload.optString("raw_transcript").trim()
        val rawFormattedOutput = payload.optString("final_output").trim()
        if (raw.isBlank() && rawFormattedOutput.isBlank()) {
            throw IOException("No speech detected. Try speaking closer to the microphone.")
        }
        // Same defense as processDictation: never let a formatter refusal string become the result.
        val finalOutput = if (looksLikeFormatterRefusal(rawFormattedOutput)) raw else rawFormattedOutput
        return DictationProcessResult(
            rawTranscript = raw,
            finalOutput = finalOutput,
            warning = payload.optString("warning").trim(),
            requestId = payload.optString("request_id").trim(),
            chunkCount = payload.optInt("chunk_count", 1),
            failedChunks = payload.intList("failed_chunks"),
            chunkErrors = payload.optJSONObject("chunk_errors") ?: JSONObject(),
            chunkResults = payload.chunkResults(),
            retryableChunks = payload.intList("retryable_chunks"),
            partial = payload.optBoolean("partial", false),
            timings = payload.optJSONObject("timings") ?: JSONObject(),
            structuredSummary = payload.optString("structured_summary").trim(),
            actionItems = payload.stringList("action_items"),
            decisions = payload.stringList("decisions"),
            speakerSummaries = payload.stringMap("speaker_summaries")
        )
    }

    private fun requestJson(
        method: String,
        path: String,
        payload: JSONObject? = null,
        includeAuth: Boolean = false
    ): JSONObject {
        // Content-sending endpoints require cloud consent before any connection is opened.
        if (path == "/rewrite" || path == "/personalization") {
            CloudConsent.requireAccepted(cloudConsent())
        }
        val connection = (URL("${normalizedBaseUrl()}$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = TEXT_READ_TIMEOUT_MS
            setRequestProperty("Accept", "application/json")
            if (payload != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            if (includeAuth) {
                if (token.isBlank()) {
                    throw IOException("Zalnetro account sign-in is missing.")
                }
                setRequestProperty("Authorization", "Bearer $token")
            }
        }

        if (payload != null) {
            connection.outputStream.use { output ->
                output.write(payload.toString().toByteArray(Charsets.UTF_8))
            }
        }

        val body = connection.readBody()
        if (connection.responseCode !in 200..299) {
            throw connection.backendException(body)
        }
        return JSONObject(body)
    }

    private fun postMultipart(
        path: String,
        fields: Map<String, String>,
        audioFile: File,
        voiceReferenceFile: File? = null
    ): String {
        // Audio uploads always require cloud consent.
        CloudConsent.requireAccepted(cloudConsent())
        val boundary = "ZalnetroBackendBoundary${System.currentTimeMillis()}"
        val connection = (URL("${normalizedBaseUrl()}$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = CONNECT_TIMEOUT_MS
            // Transcription can take minutes before the response starts.
            readTimeout = AUDIO_READ_TIMEOUT_MS
            doOutput = true
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        }

        BufferedOutputStream(connection.outputStream).use { output ->
            fields.forEach { (name, value) ->
                output.writeFormField(boundary, name, value)
            }
            output.writeFileField(boundary, "audio", audioFile.name, audioFile.contentType(), audioFile)
            voiceReferenceFile
                ?.takeIf { it.exists() && it.length() > 0L }
                ?.let { output.writeFileField(boundary, "voice_reference", it.name, it.contentType(), it) }
            output.writeUtf8("--$boundary--\r\n")
        }

        val body = connection.readBody()
        if (connection.responseCode !in 200..299) {
            throw connection.backendException(body)
        }
        return body
    }

    private fun postMultipartNamed(
        path: String,
        fields: Map<String, String>,
        fileField: String,
        audioFile: File
    ): String {
        CloudConsent.requireAccepted(cloudConsent())
        val boundary = "ZalnetroBackendBoundary${System.currentTimeMillis()}"
        val connection = (URL("${normalizedBaseUrl()}$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = TEXT_READ_TIMEOUT_MS
            doOutput = true
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        }

        BufferedOutputStream(connection.outputStream).use { output ->
            fields.forEach { (name, value) -> output.writeFormField(boundary, name, value) }
            output.writeFileField(boundary, fileField, audioFile.name, audioFile.contentType(), audioFile)
            output.writeUtf8("--$boundary--\r\n")
        }

        val body = connection.readBody()
        if (connection.responseCode !in 200..299) {
            throw connection.backendException(body)
        }
        return body
    }

    private fun postMultipartFiles(
        path: String,
        fields: Map<String, String>,
        fileField: String,
        audioFiles: List<File>,
        voiceReferenceFile: File? = null
    ): String {
        CloudConsent.requireAccepted(cloudConsent())
        val boundary = "ZalnetroBackendBoundary${System.currentTimeMillis()}"
        val connection = (URL("${normalizedBaseUrl()}$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = AUDIO_READ_TIMEOUT_MS
            doOutput = true
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        }

        BufferedOutputStream(connection.outputStream).use { output ->
            fields.forEach { (name, value) ->
                output.writeFormField(boundary, name, value)
            }
            audioFiles.forEach { file ->
                output.writeFileField(boundary, fileField, file.name, file.contentType(), file)
            }
            voiceReferenceFile
                ?.takeIf { it.exists() && it.length() > 0L }
                ?.let { output.writeFileField(boundary, "voice_reference", it.name, it.contentType(), it) }
            output.writeUtf8("--$boundary--\r\n")
        }

        val body = connection.readBody()
        if (connection.responseCode !in 200..299) {
            throw connection.backendException(body)
        }
        return body
    }

    private fun normalizedBaseUrl(): String = baseUrl.trim().trimEnd('/')

    private fun HttpURLConnection.readBody(): String {
        val stream = if (responseCode in 200..299) inputStream else errorStream
        return stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
    }

    // Turn a non-2xx backend response into a classified ZalnetroServiceException with a
    // user-facing message, recovery flags and the server request id.
    private fun HttpURLConnection.backendException(body: String): ZalnetroServiceException {
        val parsedError = runCatching { JSONObject(body) }.getOrNull()
        val errType = parsedError?.optString("error")?.ifBlank { parsedError.optString("detail") }.orEmpty()
        val errMessage = if (parsedError != null) {
            parsedError.optString("message").ifBlank {
                parsedError.optString("error").ifBlank { parsedError.optString("detail") }
            }
        } else {
            body.take(MAX_ERROR_CHARS)
        }
        val requestId = getHeaderField("X-Zalnetro-Request-ID")?.trim().orEmpty()
        val failure = when {
            responseCode == 401 -> ZalnetroFailure(
                kind = ZalnetroFailureKind.AUTH,
                userMessage = "Your Zalnetro sign-in needs attention. Audio was saved; sign in again, then tap Retry.",
                preserveAudio = true,
                retryable = true,
                requestId = requestId
            )
            // Plan/entitlement gates (403) are account-level and can be retried once the plan is restored.
            responseCode == 403 && (errType == "entitlement_required" ||
                errType == "feature_not_enabled" || errType == "usage_limit_exceeded") ->
                ZalnetroFailure(
                    kind = ZalnetroFailureKind.ENTITLEMENT,
                    userMessage = "Your Zalnetro plan needs attention. Audio was saved; open Account, restore an active plan, then tap Retry.",
                    preserveAudio = true,
                    retryable = true,
                    requestId = requestId
                )
            // Any other 403 is treated as an account permission problem.
            responseCode == 403 -> ZalnetroFailure(
                kind = ZalnetroFailureKind.AUTH,
                userMessage = "Your Zalnetro account cannot perform that action. Audio was saved; check Account, then tap Retry.",
                preserveAudio = true,
                retryable = true,
                requestId = requestId
            )
            responseCode == 413 -> ZalnetroFailure(
                kind = ZalnetroFailureKind.TOO_LARGE,
                userMessage = "That recording was too large for one request. Audio was saved for chunked retry.",
                preserveAudio = true,
                retryable = true,
                requestId = requestId
            )
            responseCode == 429 -> ZalnetroFailure(
                kind = ZalnetroFailureKind.RATE_LIMIT,
                userMessage = "Zalnetro is receiving too many requests. Audio was saved; wait a moment and tap Retry.",
                preserveAudio = true,
                retryable = true,
                requestId = requestId
            )
            responseCode == 503 -> ZalnetroFailure(
                kind = ZalnetroFailureKind.SERVICE,
                userMessage = "Zalnetro is temporarily unavailable. Audio was saved; wait a moment and tap Retry.",
                preserveAudio = true,
                retryable = true,
                requestId = requestId
            )
            responseCode == 504 -> ZalnetroFailure(
                kind = ZalnetroFailureKind.TIMEOUT,
                userMessage = "Zalnetro timed out. Audio was saved; tap Retry.",
                preserveAudio = true,
                retryable = true,
                requestId = requestId
            )
            responseCode in 500..599 -> ZalnetroFailure(
                kind = ZalnetroFailureKind.SERVICE,
                userMessage = "Zalnetro service error. Audio was saved; wait a moment and tap Retry.",
                preserveAudio = true,
                retryable = true,
                requestId = requestId
            )
            errMessage.contains("No speech", ignoreCase = true) ||
                errMessage.contains("no_speech", ignoreCase = true) ->
                ZalnetroFailure(
                    kind = ZalnetroFailureKind.NO_SPEECH,
                    userMessage = "No speech detected. Nothing was inserted; the recording remains in Recovery.",
                    preserveAudio = true,
                    retryable = false,
                    requestId = requestId
                )
            else -> ZalnetroFailure(
                kind = ZalnetroFailureKind.UNKNOWN,
                userMessage = "Zalnetro request failed ($responseCode): ${errMessage.take(160)}",
                preserveAudio = true,
                retryable = responseCode >= 500,
                requestId = requestId
            )
        }
        return ZalnetroServiceException(failure, httpStatus = responseCode)
    }

    // Safe int list from a JSON object (skips non-ints, tolerates an absent key / null array).
    private fun JSONObject.intList(name: String): List<Int> {
        val array = optJSONArray(name) ?: return emptyList()
        val ints = mutableListOf<Int>()
        for (i in 0 until array.length()) {
            val value = array.optInt(i, Int.MIN_VALUE)
            if (value != Int.MIN_VALUE) ints.add(value)
        }
        return ints
    }

    private fun JSONObject.stringList(name: String): List<String> {
        val array = optJSONArray(name) ?: return emptyList()
        val values = mutableListOf<String>()
        for (i in 0 until array.length()) {
            array.optString(i).trim().takeIf { it.isNotBlank() }?.let(values::add)
        }
        return values
    }

    private fun JSONObject.stringMap(name: String): Map<String, String> {
        val json = optJSONObject(name) ?: return emptyMap()
        return json.keys().asSequence().mapNotNull { key ->
            val cleanKey = key.trim()
            val cleanValue = json.optString(key).trim()
            if (cleanKey.isBlank() || cleanValue.isBlank()) null else cleanKey to cleanValue
        }.toMap()
    }

    // Parses the server `chunk_results[]` array, skipping entries that are not objects.
    private fun JSONObject.chunkResults(): List<ChunkResult> {
        val array = optJSONArray("chunk_results") ?: return emptyList()
        val out = mutableListOf<ChunkResult>()
        for (i in 0 until array.length()) {
            val entry = array.optJSONObject(i) ?: continue
            out.add(
                ChunkResult(
                    chunkIndex = entry.optInt("chunk_index"),
                    transcript = entry.optString("transcript").trim(),
                    success = entry.optBoolean("success"),
                    error = entry.optString("error").trim(),
                    durationSeconds = entry.optDouble("duration_seconds", 0.0),
                    retryable = entry.optBoolean("retryable")
                )
            )
        }
        return out
    }

    private fun OutputStream.writeFormField(boundary: String, name: String, value: String) {
        writeUtf8("--$boundary\r\n")
        writeUtf8("Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
        writeUtf8("$value\r\n")
    }

    private fun OutputStream.writeFileField(
        boundary: String,
        name: String,
        fileName: String,
        contentType: String,
        file: File
    ) {
        writeUtf8("--$boundary\r\n")
        writeUtf8("Content-Disposition: form-data; name=\"$name\"; filename=\"$fileName\"\r\n")
        writeUtf8("Content-Type: $contentType\r\n\r\n")
        file.inputStream().use { input -> input.copyTo(this) }
        writeUtf8("\r\n")
    }

    private fun OutputStream.writeUtf8(value: String) {
        write(value.toByteArray(Charsets.UTF_8))
    }

    private fun File.contentType(): String = when (extension.lowercase()) {
        "m4a", "mp4" -> "audio/mp4"
        "wav" -> "audio/wav"
        "mp3" -> "audio/mpeg"
        "webm" -> "audio/webm"
        "ogg", "oga" -> "audio/ogg"
        else -> "application/octet-stream"
    }

    // True when the formatter substituted an assistant filter-refusal ("I'm sorry, but I can't
    // assist with that…") for the user's dictated words. Whitespace is collapsed so line wrapping
    // does not matter.
    private fun looksLikeFormatterRefusal(text: String): Boolean {
        val collapsed = text.replace(Regex("\\s+"), " ").trim().lowercase()
        return listOf(
            "i'm sorry, but i can't assist",
            "i am sorry, but i cannot assist",
            "sorry, but i can't assist",
            "sorry, but i cannot assist",
            "i can't assist with that request",
            "i cannot assist with that request",
            "i can't help with that request",
            "i cannot help with that request",
            "i'm here to help with respectful",
            "i am here to help with respectful"
        ).any { collapsed.contains(it) }
    }

    companion object {
        // Cap how much unparsed server error text is surfaced.
        private const val MAX_ERROR_CHARS = 260

        // Bounded connect and read budgets so an unreachable endpoint never hangs the UI.
        private const val CONNECT_TIMEOUT_MS = 30_000
        private const val TEXT_READ_TIMEOUT_MS = 90_000

        // Audio upload + transcription: long allowance before the response starts.
        private const val AUDIO_READ_TIMEOUT_MS = 300_000
    }
}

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
