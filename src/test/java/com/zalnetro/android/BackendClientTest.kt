/*
 * Exercises BackendClient and OpenAiClient over HTTP against a BackendStandIn server from
 * TestHost, plus a raw HttpServer for the error-mapping checks. Most tests sign in through
 * signedIn, which logs in with a tokenless client and then builds a second client that holds the
 * returned token, a fixed device id and a consent check that answers true. TestHost.wav writes
 * temporary WAV files into dir. tearDown closes the server and deletes dir after every test, so no
 * files or server state carry over to the next test.
 */
package com.zalnetro.android

import com.sun.net.httpserver.HttpServer
import com.zalnetro.android.core.BackendClient
import com.zalnetro.android.core.CloudConsent
import com.zalnetro.android.core.OpenAiClient
import com.zalnetro.android.core.WritingContext
import com.zalnetro.android.core.ZalnetroFailureKind
import com.zalnetro.android.core.ZalnetroMode
import com.zalnetro.android.core.ZalnetroServiceException
import com.zalnetro.android.core.toZalnetroFailure
import com.zalnetro.stubs.BackendStandIn
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class BackendClientTest {
    private val server: BackendStandIn = TestHost.standIn()
    private val dir: File = Files.createTempDirectory("backend").toFile()
    /**
     * The six strings are style profile, vocabulary, corrections, snippets, spoken language and
     * output language, in that order. With "auto" and "same", CoreRulesTest shows that no
     * transcription language code is given and no translation is asked for.
     */
    private val context = WritingContext("", "", "", "", "auto", "same")

    @After
    fun tearDown() {
        server.close()
        dir.deleteRecursively()
    }

    /**
     * Login goes through a client with no token. The returned client carries that token and device
     * id "device-1", and its cloudConsent answers true so upload calls may run;
     * withoutConsentNoUploadStarts shows them refusing otherwise.
     */
    private fun signedIn(email: String = TestHost.EMAIL): BackendClient {
        val token = BackendClient(server.url).login(email, TestHost.PASSWORD).getString("token")
        return BackendClient(server.url, token, "device-1", cloudConsent = { true })
    }

    @Test
    fun signInRegistersDeviceAndReadsEntitlement() {
        val client = signedIn()
        // Registering the same device twice must return the same device_id both times.
        assertEquals("device-1", client.registerDevice("Pixel", "id-1").getString("device_id"))
        assertEquals("device-1", client.registerDevice("Pixel", "id-1").getString("device_id"))
        assertTrue(client.entitlement().getBoolean("active"))
        // The inactive account can still sign in, but its entitlement reports active as false.
        assertFalse(signedIn(TestHost.INACTIVE_EMAIL).entitlement().getBoolean("active"))
        // A wrong password must throw rather than return. Status 401 maps to AUTH, and the failure
        // still carries a non-blank request id.
        val wrong = assertThrows(ZalnetroServiceException::class.java) { BackendClient(server.url).login(TestHost.EMAIL, "nope") }
        assertEquals(401, wrong.httpStatus)
        assertEquals(ZalnetroFailureKind.AUTH, wrong.failure.kind)
        assertTrue(wrong.failure.requestId.isNotBlank())
    }

    @Test
    fun preferencesRoundTrip() {
        val client = signedIn()
        assertFalse(client.preferences().getBoolean("secure_mode"))
        client.patchPreferences(JSONObject().put("secure_mode", true))
        // The check reads through a freshly signed-in client, so it shows the change was kept by
        // the server and not only by the client that patched it.
        assertTrue(signedIn().preferences().getBoolean("secure_mode"))
    }

    @Test
    fun voiceSampleUploadAndConfirmedDeletion() {
        val client = signedIn()
        // Uploads a 3.0-second sample into slot 2. The profile then reports slot 2 as active;
        // deleting it leaves no samples and active_slot becomes JSON null.
        client.uploadVoiceProfileSample(2, TestHost.wav(File(dir, "sample.wav"), 3.0), 3.0)
        assertEquals(2, client.voiceProfile().getInt("active_slot"))
        assertEquals(0, client.deleteVoiceProfileSample(2).getJSONArray("samples").length())
        assertTrue(client.voiceProfile().isNull("active_slot"))
    }

    @Test
    fun processDictationReturnsTranscriptOfTheUpload() {
        val result = signedIn().processDictation(TestHost.wav(File(dir, "hello-world.wav"), 2.0), context)
        // The server's transcript echoes the words in the file name, the duration and the file
        // size. The final output is the same text with a capital letter and a full stop.
        assertEquals("heard hello world and it ran 2.0 seconds in 32044 bytes", result.rawTranscript)
        assertEquals("Heard hello world and it ran 2.0 seconds in 32044 bytes.", result.finalOutput)
        assertEquals(1, result.chunkCount)
    }

    @Test
    fun processDictationChunksMarksTheSilentChunkRetryable() {
        val good = TestHost.wav(File(dir, "chunk-001.wav"), 1.0)
        val empty = TestHost.wav(File(dir, "chunk-002.wav"), 0.0)
        // chunkIndexes relabel the two files as chunks 4 and 7, so results are reported under
        // those numbers and not under list positions. The 0.0-second chunk 7 fails, is listed as
        // retryable and marks the whole result partial.
        val result = signedIn().processDictationChunks(listOf(good, empty), context, chunkIndexes = listOf(4, 7))
        assertEquals(listOf(7), result.failedChunks)
        assertEquals(listOf(7), result.retryableChunks)
        assertTrue(result.partial)
        assertEquals(listOf(4 to true, 7 to false), result.chunkResults.map { it.chunkIndex to it.success })
    }

    @Test
    fun uploadOfEmptyAudioSaysNoSpeech() {
        // A single silent upload throws instead of returning a result. Its kind is NO_SPEECH and
        // retryable is false, unlike the silent chunk in the chunked call above.
        val error = assertThrows(ZalnetroServiceException::class.java) {
            signedIn().processDictation(TestHost.wav(File(dir, "silent.wav"), 0.0), context)
        }
        assertEquals(ZalnetroFailureKind.NO_SPEECH, error.failure.kind)
        assertFalse(error.failure.retryable)
    }

    @Test
    fun rewriteTidiesButNeverReturnsARefusal() {
        val client = signedIn()
        // CLEAN collapses the run of spaces and capitalises each sentence, so "send the   report.
        // thanks" becomes "Send the report. Thanks.".
        assertEquals("Send the report. Thanks.", client.rewrite("send the   report. thanks", ZalnetroMode.CLEAN, context))
        val refusal = "i'm sorry, but i can't assist with that"
        // Text that reads as a refusal comes back exactly as sent, with no tidying.
        assertEquals(refusal, client.rewrite(refusal, ZalnetroMode.CLEAN, context))
    }

    @Test
    fun openAiDiarizesAndFormatsThroughItsBaseUrl() {
        // The third argument sets the client's base URL to the local server. The expected text
        // shows speaker turns joined by a blank line.
        val openAi = OpenAiClient("key", { true }, server.url)
        val text = openAi.transcribeDiarized(TestHost.wav(File(dir, "standup.wav"), 1.0), context)
        assertEquals("Speaker 1: heard standup\n\nSpeaker 2: it ran 1.0 seconds in 16044 bytes", text)
        assertEquals("Hello there.", openAi.formatTranscript("hello there", ZalnetroMode.CLEAN, context))
        val refusal = "I cannot help with that request"
        assertEquals(refusal, openAi.formatTranscript(refusal, ZalnetroMode.CLEAN, context))
    }

    @Test
    fun withoutConsentNoUploadStarts() {
        // Loopback port 9 with consent answering false. Each of the four calls must throw
        // IllegalStateException carrying CloudConsent.REQUIRED_MESSAGE, which ties the failure to
        // the consent check and not to the address.
        val closed = BackendClient("http://127.0.0.1:9", "token", cloudConsent = { false })
        val audio = TestHost.wav(File(dir, "a.wav"), 1.0)
        listOf<() -> Unit>(
            { closed.processDictation(audio, context) },
            { closed.rewrite("text", ZalnetroMode.CLEAN, context) },
            { closed.uploadVoiceProfileSample(1, audio) },
            { OpenAiClient("key", { false }, "http://127.0.0.1:9").formatTranscript("text", ZalnetroMode.CLEAN, context) },
        ).forEach { call ->
            assertEquals(CloudConsent.REQUIRED_MESSAGE, assertThrows(IllegalStateException::class.java) { call() }.message)
        }
    }

    @Test
    fun errorStatusesMapToFailureKinds() {
        // The handler below reads status and body on each request, so kind sets both before
        // client.me() is called.
        var status = 0
        var body = ""
        // Port 0 lets the system pick a free port, which is read back from fake.address.port.
        val fake = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val bytes = body.toByteArray()
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
        try {
            val client = BackendClient("http://127.0.0.1:${fake.address.port}", "token")
            fun kind(code: Int, text: String): ZalnetroFailureKind {
                status = code
                body = text
                return (assertThrows(ZalnetroServiceException::class.java) { client.me() }).failure.kind
            }
            // A 403 maps to ENTITLEMENT only when the error field is usage_limit_exceeded; any
            // other 403 is AUTH. Status 503 and 500 both give SERVICE, 504 gives TIMEOUT, and 422
            // with detail no_speech gives NO_SPEECH.
            assertEquals(ZalnetroFailureKind.ENTITLEMENT, kind(403, """{"error":"usage_limit_exceeded"}"""))
            assertEquals(ZalnetroFailureKind.AUTH, kind(403, """{"error":"other"}"""))
            assertEquals(ZalnetroFailureKind.TOO_LARGE, kind(413, ""))
            assertEquals(ZalnetroFailureKind.RATE_LIMIT, kind(429, ""))
            assertEquals(ZalnetroFailureKind.SERVICE, kind(503, ""))
            assertEquals(ZalnetroFailureKind.TIMEOUT, kind(504, ""))
            assertEquals(ZalnetroFailureKind.SERVICE, kind(500, ""))
            assertEquals(ZalnetroFailureKind.NO_SPEECH, kind(422, """{"detail":"no_speech"}"""))
            // A status with no rule, such as 418 with a body that is not JSON, falls back to
            // UNKNOWN.
            assertEquals(ZalnetroFailureKind.UNKNOWN, kind(418, "teapot"))
            status = 418
            body = "plain text"
            val unknown = assertThrows(ZalnetroServiceException::class.java) { client.me() }
            // For an unknown status, the user message embeds both the status code and the raw body
            // text.
            assertEquals("Zalnetro request failed (418): plain text", unknown.failure.userMessage)
            // toZalnetroFailure on the exception must give back the same failure the exception
            // already holds.
            assertEquals(unknown.failure, unknown.toZalnetroFailure())
        } finally {
            // Stopped with no delay inside finally, so the port is released even when an assertion
            // fails.
            fake.stop(0)
        }
    }
}
