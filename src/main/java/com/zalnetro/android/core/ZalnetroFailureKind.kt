/*
 * Failure categories, all produced by toZalnetroFailure's own branches except RECORDING.
 */
package com.zalnetro.android.core

enum class ZalnetroFailureKind {
    OFFLINE,
    TIMEOUT,
    AUTH,
    ENTITLEMENT,
    RATE_LIMIT,
    SERVICE,
    NO_SPEECH,
    MICROPHONE,
    RECORDING,
    TOO_LARGE,
    UNKNOWN,
}
