/*
 * Turns exceptions into user-facing failure results. toZalnetroFailure classifies an error for the
 * main flow, and signInFailureMessage builds the text shown when sign-in fails. Both walk the
 * cause chain from the outer exception inward, so a wrapped service or network error is still
 * found. When no typed match exists, toZalnetroFailure falls back to keyword matching on the outer
 * message and extracts any request ID with the shared REQUEST_ID pattern.
 */
package com.zalnetro.android.core

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Every failure built in this file sets preserveAudio to true. requestId stays empty for the typed
 * network failures and whenever no ID is found in the message.
 */
data class ZalnetroFailure(
    val kind: ZalnetroFailureKind,
    val userMessage: String,
    val retryable: Boolean,
    val preserveAudio: Boolean,
    val requestId: String = "",
)

fun Throwable.toZalnetroFailure(): ZalnetroFailure? {
    /**
     * The first exception in chain order that matches a type wins. For example, an IOException
     * caused by UnknownHostException yields OFFLINE, and a service exception anywhere in the chain
     * returns its own failure unchanged.
     */
    generateSequence(this) { it.cause }.forEach { error ->
        when (error) {
            is ZalnetroServiceException -> return error.failure
            is UnknownHostException -> return ZalnetroFailure(
                ZalnetroFailureKind.OFFLINE,
                "No internet connection. Audio was saved; reconnect and tap Retry.",
                true,
                true,
            )

            is ConnectException -> return ZalnetroFailure(
                ZalnetroFailureKind.OFFLINE,
                "Could not reach Zalnetro. Audio was saved; check your connection and tap Retry.",
                true,
                true,
            )

            is SocketTimeoutException -> return ZalnetroFailure(
                ZalnetroFailureKind.TIMEOUT,
                "Zalnetro timed out. Audio was saved; tap Retry.",
                true,
                true,
            )
        }
    }
    /**
     * Only this exception's own message is inspected, not the messages of its causes. A null
     * message becomes empty and falls through to the fixed UNKNOWN sentence.
     */
    val raw = message.orEmpty()
    /**
     * Whitespace, including line breaks, is collapsed to single spaces before matching, so
     * "failed\nRequest ID:\nab-12" still yields "ab-12". If there is no match, the ID is empty.
     */
    val requestId = REQUEST_ID.find(raw.replace(Regex("""\s+"""), " "))?.groupValues?.getOrNull(1).orEmpty()
    val normalized = raw.replace(Regex("""\s+"""), " ").trim()
    val lower = normalized.lowercase()
    /**
     * Branches are tried top to bottom, and the first keyword hit wins. For example, "server timed
     * out" becomes TIMEOUT rather than SERVICE.
     */
    return when {
        // NO_SPEECH and MICROPHONE are the only keyword kinds with retryable set to false.
        lower.contains("no speech") ||
            lower.contains("no_speech") ->
            ZalnetroFailure(ZalnetroFailureKind.NO_SPEECH, "No speech detected. Nothing was inserted; the recording remains in Recovery.", false, true, requestId)

        lower.contains("timed out") ||
            lower.contains("timeout") ->
            ZalnetroFailure(ZalnetroFailureKind.TIMEOUT, "Zalnetro timed out. Audio was saved; tap Retry.", true, true, requestId)

        lower.contains("entitlement") ||
            lower.contains("active plan") ||
            lower.contains("plan needs attention") ->
            ZalnetroFailure(ZalnetroFailureKind.ENTITLEMENT, "Your Zalnetro plan needs attention. Audio was saved; open Account, restore an active plan, then tap Retry.", true, true, requestId)

        lower.contains("usage limit") ||
            lower.contains("rate limit") ||
            lower.contains("too many requests") ->
            ZalnetroFailure(ZalnetroFailureKind.RATE_LIMIT, "Zalnetro is receiving too many requests. Audio was saved; wait a moment and tap Retry.", true, true, requestId)

        lower.contains("sign-in") ||
            lower.contains("sign in") ||
            lower.contains("unauthorized") ||
            lower.contains("forbidden") ->
            ZalnetroFailure(ZalnetroFailureKind.AUTH, "Your Zalnetro sign-in needs attention. Audio was saved; sign in again, then tap Retry.", true, true, requestId)

        // The digits 413 match anywhere in the collapsed text, not only as a status code.
        lower.contains("too large") ||
            lower.contains("413") ->
            ZalnetroFailure(ZalnetroFailureKind.TOO_LARGE, "That recording was too large for one request. Audio was saved for chunked retry.", true, true, requestId)

        lower.contains("microphone") ||
            lower.contains("mic error") ||
            lower.contains("permission") ->
            ZalnetroFailure(ZalnetroFailureKind.MICROPHONE, "Zalnetro could not use the microphone. Check microphone permission and try again.", false, true, requestId)

        // Text that matches none of the keywords becomes UNKNOWN. That message quotes at most 150
        // characters of the collapsed text, or uses a fixed sentence when the text is blank.
        lower.contains("service error") ||
            lower.contains("busy") ||
            lower.contains("503") ||
            lower.contains("server") ->
            ZalnetroFailure(ZalnetroFailureKind.SERVICE, "Zalnetro is temporarily unavailable. Audio was saved; wait a moment and tap Retry.", true, true, requestId)

        else -> ZalnetroFailure(
            ZalnetroFailureKind.UNKNOWN,
            normalized.takeIf(String::isNotBlank)?.let { safe -> "Zalnetro could not finish: ${safe.take(150)} Audio was saved for Retry." }
        ?: "Zalnetro could not finish. Audio was saved for Retry.",
            true,
            true,
            requestId,
        )
    }
}

/**
 * The first service exception's HTTP status is checked before network exception types, and the
 * playDistribution flag only changes the entitlement wording. The result always starts with
 * "Sign-in failed."
 */
fun Throwable.signInFailureMessage(playDistribution: Boolean): String {
    val causal = generateSequence(this) { it.cause }.toList()
    val service = causal.filterIsInstance<ZalnetroServiceException>().firstOrNull()
    val message = when {
        // Order matters: a 401 is reported as a credential problem even if its failure kind is
        // ENTITLEMENT, while a 403 with ENTITLEMENT gets the entitlement text.
        service?.httpStatus == 401 ->
            "Check your email and password."

        service?.failure?.kind == ZalnetroFailureKind.ENTITLEMENT ->
            if (playDistribution) {
                "This account does not currently have access to Zalnetro."
            } else {
                "This account needs a beta code or active plan. Open Account to activate it."
            }

        service?.httpStatus == 403 ->
            "Your account could not complete sign-in or device registration. Contact support@helpdesk.example."

        service?.httpStatus == 429 ->
            "Too many requests. Wait a moment and try signing in again."

        // A timeout anywhere in the chain wins over a 5xx status, because this branch comes before
        // the range check.
        service?.httpStatus == 504 || causal.any { it is SocketTimeoutException } ->
            "Zalnetro timed out. Check your connection and try signing in again."

        // A null status is never in 500..599, so this branch is skipped when there is no service
        // exception.
        service?.httpStatus in 500..599 ->
            "Zalnetro is temporarily unavailable. Try signing in again later."

        causal.any {
            it is UnknownHostException || it is ConnectException
        } -> "Could not reach Zalnetro. Check your internet connection and try signing in again."

        // Without any service exception or network cause, the message falls back to the first 180
        // characters of this exception's message, or to its simple class name when that message is
        // null or blank.
        service != null ->
            "Zalnetro could not complete sign-in. Try again or contact support@helpdesk.example."

        else -> this.message?.take(180)?.takeIf(String::isNotBlank) ?: javaClass.simpleName
    }
    return "Sign-in failed. $message"
}

/**
 * Captures the run of letters, digits and hyphens after "Request ID:", ignoring case.
 */
private val REQUEST_ID = Regex("""Request ID:\s*([A-Za-z0-9-]+)""", RegexOption.IGNORE_CASE)
