/*
 * Checks how throwables become ZalnetroFailure kinds and user messages through toZalnetroFailure
 * and signInFailureMessage. It also checks how DictationProcessResult renders meeting outcomes and
 * timing summaries. service builds a ZalnetroServiceException with a chosen HTTP status and
 * failure kind, so the sign-in cases can vary the two independently.
 */
package com.zalnetro.android

import com.zalnetro.android.core.BackendClient
import com.zalnetro.android.core.ZalnetroFailure
import com.zalnetro.android.core.ZalnetroFailureKind
import com.zalnetro.android.core.ZalnetroServiceException
import com.zalnetro.android.core.meetingOutcomesMarkdown
import com.zalnetro.android.core.signInFailureMessage
import com.zalnetro.android.core.timingSummary
import com.zalnetro.android.core.toZalnetroFailure
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class ZalnetroFailureTest {
    private fun service(status: Int, kind: ZalnetroFailureKind = ZalnetroFailureKind.UNKNOWN) =
        ZalnetroServiceException(ZalnetroFailure(kind, "x", true, true), httpStatus = status)

    @Test
    fun transportErrorsWinOverMessageText() {
        // The ConnectException cause decides OFFLINE, even though the message text mentions a busy
        // server.
        val offline = IOException("server busy", ConnectException("refused")).toZalnetroFailure()!!
        assertEquals(ZalnetroFailureKind.OFFLINE, offline.kind)
        assertEquals(ZalnetroFailureKind.OFFLINE, UnknownHostException("h").toZalnetroFailure()!!.kind)
        assertEquals(ZalnetroFailureKind.TIMEOUT, SocketTimeoutException().toZalnetroFailure()!!.kind)
    }

    @Test
    fun messagesAreClassifiedInOrderWithTheirRequestId() {
        // The timeout wording is matched, and the request ID is read after "Request ID:" across
        // the line break.
        val timeout = IOException("server timeout Request ID:\nabc-123").toZalnetroFailure()!!
        assertEquals(ZalnetroFailureKind.TIMEOUT, timeout.kind)
        assertEquals("abc-123", timeout.requestId)
        val noSpeech = IOException("No speech detected").toZalnetroFailure()!!
        // No speech is expected to be final, not retryable.
        assertEquals(ZalnetroFailureKind.NO_SPEECH to false, noSpeech.kind to noSpeech.retryable)
        assertEquals(ZalnetroFailureKind.AUTH, IllegalArgumentException("Zalnetro account sign-in is missing.").toZalnetroFailure()!!.kind)
        assertEquals(ZalnetroFailureKind.MICROPHONE, IOException("mic error").toZalnetroFailure()!!.kind)
        // Without a message the text is generic. Otherwise surrounding whitespace is trimmed and
        // inner line breaks become single spaces, as disk full shows.
        assertEquals("Zalnetro could not finish. Audio was saved for Retry.", IOException().toZalnetroFailure()!!.userMessage)
        assertEquals(
            "Zalnetro could not finish: disk full Audio was saved for Retry.",
            IOException(" disk\n full ").toZalnetroFailure()!!.userMessage,
        )
    }

    @Test
    fun signInFailuresExplainTheCause() {
        // 401 is read as wrong credentials.
        assertEquals("Sign-in failed. Check your email and password.", service(401).signInFailureMessage(false))
        assertEquals(
            "Sign-in failed. This account needs a beta code or active plan. Open Account to activate it.",
            service(403, ZalnetroFailureKind.ENTITLEMENT).signInFailureMessage(false),
        )
        // The ENTITLEMENT kind decides the message even with status 500. The boolean picks the
        // activation hint (false) or the no-access wording (true).
        assertEquals(
            "Sign-in failed. This account does not currently have access to Zalnetro.",
            service(500, ZalnetroFailureKind.ENTITLEMENT).signInFailureMessage(true),
        )
        // A timeout found as the cause is enough, whatever the outer message says.
        assertEquals(
            "Sign-in failed. Zalnetro timed out. Check your connection and try signing in again.",
            IOException("x", SocketTimeoutException()).signInFailureMessage(false),
        )
        // 502 with an UNKNOWN kind reads as temporary unavailability.
        assertEquals(
            "Sign-in failed. Zalnetro is temporarily unavailable. Try signing in again later.",
            service(502).signInFailureMessage(false),
        )
        assertEquals(
            "Sign-in failed. Could not reach Zalnetro. Check your internet connection and try signing in again.",
            ConnectException().signInFailureMessage(false),
        )
        // Unrecognised errors fall back to the exception's simple class name.
        assertEquals("Sign-in failed. IllegalStateException", IllegalStateException().signInFailureMessage(false))
    }

    @Test
    fun meetingOutcomesAndTimingsRead() {
        // No outcomes at all give an empty string. A single decision prints every section, with
        // None captured for the empty ones.
        assertEquals("", BackendClient.DictationProcessResult("r", "f").meetingOutcomesMarkdown())
        val outcomes = BackendClient.DictationProcessResult("r", "f", decisions = listOf("Ship it")).meetingOutcomesMarkdown()
        assertEquals(
            "# Meeting Outcomes\n\n## Overview\n\nNone captured.\n\n## Decisions\n\n- Ship it\n\n" +
                "## Action Items\n\nNone captured.\n\n## Per-Speaker Summary\n\nNone captured.\n",
            outcomes,
        )
        // Milliseconds are truncated, not rounded: 1234.9 gives 1234 and 5.9 gives 5. The
        // non-numeric transcribed_duration_ms is left out, request_type is trimmed, and
        // speaker_focus appears as voiceFocus.
        val timings = JSONObject("""{"formatted_duration_ms":5.9,"total_ms":1234.9,"transcribed_duration_ms":"n/a","request_type":" chunked ","speaker_focus":true}""")
        assertEquals(
            "total=1234ms, rewrite=5ms, type=chunked, voiceFocus=true",
            BackendClient.DictationProcessResult("r", "f", timings = timings).timingSummary(),
        )
    }
}
