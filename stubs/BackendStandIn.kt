/*
 * Stand-in for the Zalnetro backend (this product's own server, which can't be had here) and for
 * the two OpenAI paths that OpenAiClient calls. A small HTTP server on 127.0.0.1 serving exactly
 * the paths BackendClient calls. Accounts, tokens, devices, preferences, personalization and voice
 * samples are kept in memory and read back by later calls. Sign-in checks only the accounts the
 * server was started with; transcription and rewriting are plain stand-ins whose text is computed
 * from the request (file name, size, WAV duration; the given text tidied), never a fixed answer.
 *
 * Start: mvn -B -q test-compile exec:java -Dexec.classpathScope=test \
 *   -Dexec.mainClass=com.zalnetro.stubs.BackendStandIn \
 *   -Dexec.args="--port 8787 --account demo@example.com:demo-password"
 * (an account ending in ":inactive" has no active plan).
 */
package com.zalnetro.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class BackendStandIn(port: Int = 0, accounts: List<Account>) : AutoCloseable {
    data class Account(val email: String, val password: String, val active: Boolean = true)

    private class Stored(val account: Account) {
        val preferences = JSONObject().put("secure_mode", false)
        var categories = JSONObject()
        var syncEnabled = false
        val devices = LinkedHashMap<String, String>()
        val samples = sortedMapOf<Int, JSONObject>()
        var activeSlot: Int? = null
    }

    private class Part(val name: String, val fileName: String?, val bytes: ByteArray) {
        val text: String get() = String(bytes, Charsets.UTF_8)
    }

    private class Failure(val status: Int, val error: String, message: String) : Exception(message)

    private val accounts = ConcurrentHashMap<String, Stored>()
    private val tokens = ConcurrentHashMap<String, String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        accounts.forEach { this.accounts[it.email.lowercase(Locale.ROOT)] = Stored(it) }
        server.executor = Executors.newCachedThreadPool { runnable -> Thread(runnable).apply { isDaemon = true } }
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val requestId = UUID.randomUUID().toString()
        val started = System.nanoTime()
        val (status, body) = try {
            200 to route(exchange, started, requestId)
        } catch (failure: Failure) {
            failure.status to JSONObject().put("error", failure.error).put("message", failure.message.orEmpty()).toString()
        } catch (error: Exception) {
            400 to JSONObject().put("error", "bad_request").put("message", error.message.orEmpty()).toString()
        }
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("X-Zalnetro-Request-ID", requestId)
        exchange.responseHeaders.add(
            "Content-Type",
            if (body.startsWith("{")) "application/json" else "text/plain; charset=utf-8",
        )
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange, started: Long, requestId: String): String {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path.trimEnd('/')
        val body = exchange.requestBody.use { it.readBytes() }
        val slot = Regex("/voice-profile/(?:samples|active)/(\\d+)").matchEntire(path)?.groupValues?.get(1)?.toInt()
        return when {
            method == "GET" && path == "/health" -> JSONObject().put("status", "ok").put("service", "zalnetro-stand-in").toString()
            method == "POST" && path == "/auth/login" -> login(JSONObject(String(body, Charsets.UTF_8)))
            // Unlike the OpenAI API, which answers 401 without a valid bearer key, both OpenAI
            // paths here accept any Authorization header or none. They also match any path ending
            // in the suffix and ignore the model field.
            path.endsWith("/audio/transcriptions") && method == "POST" -> openAiTranscription(parts(exchange, body))
            path.endsWith("/responses") && method == "POST" -> openAiResponse(JSONObject(String(body, Charsets.UTF_8)))
            else -> {
                val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
                val email = tokens[token] ?: throw Failure(401, "unauthorized", "Sign in again.")
                val stored = accounts[email] ?: throw Failure(401, "unauthorized", "Sign in again.")
                authorized(method, path, slot, stored, email, body, exchange, started, requestId)
            }
        }
    }

    private fun authorized(
        method: String,
        path: String,
        slot: Int?,
        stored: Stored,
        email: String,
        body: ByteArray,
        exchange: HttpExchange,
        started: Long,
        requestId: String,
    ): String {
        fun json() = JSONObject(String(body, Charsets.UTF_8))
        return when {
            method == "GET" && path == "/me" -> JSONObject()
                .put("email", stored.account.email)
                .put("status", if (stored.account.active) "active" else "inactive")
                .put("devices", stored.devices.size)
                .toString()
            method == "DELETE" && path == "/account" -> {
                accounts.remove(email)
                tokens.values.removeAll { it == email }
                JSONObject().put("ok", true).toString()
            }
            method == "GET" && path == "/entitlements/me" -> JSONObject()
                .put("active", stored.account.active)
                .put("plan", if (stored.account.active) "pro" else "none")
                .toString()
            path == "/preferences" && (method == "GET" || method == "PATCH") -> synchronized(stored) {
                if (method == "PATCH") {
                    val changes = json().getJSONObject("preferences")
                    changes.keys().forEach { stored.preferences.put(it, changes.get(it)) }
                }
                JSONObject().put("preferences", JSONObject(stored.preferences.toString())).toString()
            }
            method == "POST" && path == "/devices/register" -> synchronized(stored) {
                val request = json()
                val identifier = request.optString("device_identifier")
                if (identifier.isBlank()) throw Failure(422, "invalid_device", "device_identifier is required.")
                val id = stored.devices.getOrPut(identifier) { "device-${stored.devices.size + 1}" }
                JSONObject().put("device_id", id).put("device_name", request.optString("device_name")).toString()
            }
            path == "/personalization" && (method == "GET" || method == "PATCH") -> synchronized(stored) {
                if (method == "PATCH") {
                    val request = json()
                    stored.categories = request.getJSONObject("categories")
                    if (request.has("sync_enabled")) stored.syncEnabled = request.getBoolean("sync_enabled")
                }
                JSONObject().put("categories", stored.categories).put("sync_enabled", stored.syncEnabled).toString()
            }
            method == "GET" && path == "/voice-profile" -> synchronized(stored) { voiceProfile(stored) }
            slot != null && path.startsWith("/voice-profile/") -> synchronized(stored) {
                if (slot !in 1..2) throw Failure(422, "invalid_slot", "Voice sample slot must be 1 or 2.")
                when (method) {
                    "POST" -> {
                        val parts = parts(exchange, body)
                        val audio = parts.firstOrNull { it.name == "audio" }?.takeIf { audioSeconds(it) > 0.0 }
                            ?: throw Failure(422, "no_speech", "No speech found in the voice sample.")
                        stored.samples[slot] = JSONObject()
                            .put("slot", slot)
                            .put("file_name", audio.fileName)
                            .put("size_bytes", audio.bytes.size)
                            .put("duration_seconds", parts.field("duration_seconds").toDoubleOrNull() ?: audioSeconds(audio))
                        if (parts.field("activate") == "true") stored.activeSlot = slot
                    }
                    "PUT" -> {
                        if (slot !in stored.samples) throw Failure(404, "not_found", "No voice sample in slot $slot.")
                        stored.activeSlot = slot
                    }
                    "DELETE" -> {
                        stored.samples.remove(slot)
                        if (stored.activeSlot == slot) stored.activeSlot = null
                    }
                    else -> throw Failure(405, "method_not_allowed", "$method is not served here.")
                }
                voiceProfile(stored)
            }
            method == "POST" && path == "/transcribe" -> {
                val parts = parts(exchange, body)
                val audio = parts.requireAudio("audio")
                JSONObject().put("transcript", transcript(audio, parts.field("diarize") == "true")).toString()
            }
            method == "POST" && path == "/rewrite" -> {
                val request = json()
                JSONObject().put("output", tidy(request.getString("text"))).put("mode", request.optString("mode")).toString()
            }
            method == "POST" && path == "/dictation/process" -> {
                val parts = parts(exchange, body)
                val audio = parts.requireAudio("audio")
                val raw = transcript(audio, parts.field("diarize") == "true")
                processResult(parts, raw, started, requestId, "single")
                    .put("chunk_count", 1)
                    .toString()
            }
            method == "POST" && path == "/dictation/process/chunked" -> {
                val parts = parts(exchange, body)
                val chunks = parts.filter { it.name == "audio_chunks" }
                val indexes = parts.field("chunk_indexes").split(",").mapNotNull { it.trim().toIntOrNull() }
                if (chunks.isEmpty() || indexes.size != chunks.size) {
                    throw Failure(422, "invalid_chunks", "chunk_indexes must name every audio chunk.")
                }
                val diarize = parts.field("diarize") == "true"
                val results = JSONArray()
                val failed = JSONArray()
                val errors = JSONObject()
                val texts = mutableListOf<String>()
                chunks.zip(indexes).forEach { (chunk, index) ->
                    val seconds = audioSeconds(chunk)
                    val result = JSONObject().put("chunk_index", index).put("duration_seconds", seconds)
                    if (seconds <= 0.0) {
                        val message = "No speech detected in chunk $index."
                        result.put("success", false).put("transcript", "").put("error", message).put("retryable", true)
                        failed.put(index)
                        errors.put(index.toString(), message)
                    } else {
                        val text = transcript(chunk, diarize)
                        texts += text
                        result.put("success", true).put("transcript", text).put("error", "").put("retryable", false)
                    }
                    results.put(result)
                }
                if (texts.isEmpty()) throw Failure(422, "no_speech", "No speech detected in any chunk.")
                processResult(parts, texts.joinToString("\n"), started, requestId, "chunked")
                    .put("chunk_count", chunks.size)
                    .put("chunk_results", results)
                    .put("failed_chunks", failed)
                    .put("retryable_chunks", failed)
                    .put("chunk_errors", errors)
                    .put("partial", failed.length() > 0)
                    .toString()
            }
            else -> throw Failure(404, "not_found", "$method $path is not served here.")
        }
    }

    private fun login(request: JSONObject): String {
        val email = request.optString("email").trim().lowercase(Locale.ROOT)
        val stored = accounts[email]
        if (stored == null || stored.account.password != request.optString("password")) {
            throw Failure(401, "invalid_credentials", "Invalid email or password.")
        }
        val token = UUID.randomUUID().toString()
        tokens[token] = email
        return JSONObject().put("token", token).put("email", stored.account.email).toString()
    }

    private fun voiceProfile(stored: Stored): String = JSONObject()
        .put("samples", JSONArray(stored.samples.values.map { JSONObject(it.toString()) }))
        .put("active_slot", stored.activeSlot ?: JSONObject.NULL)
        .toString()

    private fun processResult(parts: List<Part>, raw: String, started: Long, requestId: String, type: String): JSONObject {
        val mode = parts.field("mode")
        val format = parts.field("format_output") == "true"
        val result = JSONObject()
            .put("raw_transcript", raw)
            .put("final_output", if (format) tidy(raw) else raw)
            .put("request_id", requestId)
            .put(
                "timings",
                JSONObject()
                    .put("total_ms", (System.nanoTime() - started) / 1_000_000.0)
                    .put("request_type", type)
                    .put("speaker_focus", parts.field("speaker_focus") == "true"),
            )
        if (parts.field("voice_reference").isEmpty() && parts.field("speaker_focus") == "true") {
            result.put("warning", "Voice Focus had no voice sample; the whole recording was used.")
        }
        if (mode == "meeting") {
            val speakers = Regex("(?m)^(Speaker \\d+): (.*)$").findAll(raw).map { it.groupValues[1] to it.groupValues[2] }.toList()
            result.put("structured_summary", "${speakers.map { it.first }.distinct().size} speakers discussed ${raw.lines().size} turns.")
                .put("decisions", JSONArray(speakers.take(1).map { "Agreed: ${it.second}" }))
                .put("action_items", JSONArray(speakers.drop(1).take(1).map { "Follow up: ${it.second}" }))
                .put("speaker_summaries", JSONObject(speakers.groupBy({ it.first }, { it.second }).mapValues { it.value.joinToString(" ") }))
        }
        return result
    }

    private fun openAiTranscription(parts: List<Part>): String {
        val audio = parts.requireAudio("file")
        // Any response_format other than diarized_json gets plain text here. OpenAI instead
        // answers its default json format with an object holding a text field.
        if (parts.field("response_format") != "diarized_json") return transcript(audio, diarize = false)
        val segments = transcript(audio, diarize = true).lines().map { line ->
            val (speaker, text) = line.split(": ", limit = 2)
            JSONObject().put("speaker", speaker.replace(' ', '_').lowercase(Locale.ROOT)).put("text", text)
        }
        return JSONObject().put("segments", JSONArray(segments)).toString()
    }

    /**
     * Only a string input is read, and only output_text is returned. The real Responses API also
     * takes a list of input items and returns its text inside an output array, where output_text
     * is a convenience property of OpenAI's SDKs rather than a field of the HTTP body.
     */
    private fun openAiResponse(request: JSONObject): String =
        JSONObject().put("output_text", tidy(request.getString("input"))).toString()

    private fun List<Part>.field(name: String): String = firstOrNull { it.name == name }?.text.orEmpty()

    private fun List<Part>.requireAudio(name: String): Part =
        firstOrNull { it.name == name }?.takeIf { audioSeconds(it) > 0.0 }
            ?: throw Failure(422, "no_speech", "No speech detected in the uploaded audio.")

    /** The words a transcriber would return, computed from the upload itself. */
    private fun transcript(audio: Part, diarize: Boolean): String {
        val name = audio.fileName.orEmpty().substringBeforeLast('.').replace(Regex("[-_]+"), " ").trim()
        val seconds = "%.1f".format(Locale.ROOT, audioSeconds(audio))
        val first = "heard $name"
        val second = "it ran $seconds seconds in ${audio.bytes.size} bytes"
        return if (diarize) "Speaker 1: $first\nSpeaker 2: $second" else "$first and $second"
    }

    /** WAV duration from its header; other audio counts one second per 16 kB, at least a little. */
    private fun audioSeconds(audio: Part): Double {
        val bytes = audio.bytes
        if (bytes.size < 12 || String(bytes, 0, 4, Charsets.US_ASCII) != "RIFF") {
            return if (bytes.isEmpty()) 0.0 else maxOf(bytes.size / 16_000.0, 0.1)
        }
        var offset = 12
        var byteRate = 0
        while (offset + 8 <= bytes.size) {
            val id = String(bytes, offset, 4, Charsets.US_ASCII)
            val size = littleEndian(bytes, offset + 4)
            if (id == "fmt ") byteRate = littleEndian(bytes, offset + 16)
            if (id == "data") return if (byteRate <= 0) 0.0 else minOf(size, bytes.size - offset - 8) / byteRate.toDouble()
            offset += 8 + size + (size and 1)
        }
        return 0.0
    }

    private fun littleEndian(bytes: ByteArray, at: Int): Int =
        (0..3).sumOf { (bytes[at + it].toInt() and 0xff) shl (8 * it) }

    /** The plain rewrite rule: collapse spaces, capitalise each sentence, end with a full stop. */
    private fun tidy(text: String): String = text.lines().joinToString("\n") { line ->
        val collapsed = line.replace(Regex("[ \\t]+"), " ").trim()
        if (collapsed.isEmpty()) return@joinToString ""
        val capitalised = Regex("(^|[.!?] |: )([a-z])").replace(collapsed) { it.groupValues[1] + it.groupValues[2].uppercase() }
        if (capitalised.last() in ".!?") capitalised else "$capitalised."
    }

    private fun parts(exchange: HttpExchange, body: ByteArray): List<Part> {
        val boundary = exchange.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "")
        if (boundary.isEmpty()) throw Failure(415, "unsupported_media_type", "Expected multipart/form-data.")
        // ISO-8859-1 maps each byte to one char, so file bytes survive the split unchanged.
        val text = String(body, Charsets.ISO_8859_1)
        return text.split("--$boundary").mapNotNull { section ->
            val headerEnd = section.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@mapNotNull null
            val headers = section.substring(0, headerEnd)
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: return@mapNotNull null
            val fileName = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
            Part(name, fileName, section.substring(headerEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            var port = 8787
            val accounts = mutableListOf<Account>()
            args.toList().chunked(2).forEach { (flag, value) ->
                when (flag) {
                    "--port" -> port = value.toInt()
                    "--account" -> value.split(":").let { accounts += Account(it[0], it[1], it.getOrNull(2) != "inactive") }
                    else -> error("Unknown option $flag")
                }
            }
            val server = BackendStandIn(port, accounts)
            println("Zalnetro backend stand-in on ${server.url} with ${accounts.size} account(s)")
            Thread.currentThread().join()
        }
    }
}
