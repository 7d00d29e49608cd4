package com.zalnetro.android.core

/**
 * retryable and preserveAudio are set independently. requestId is empty unless supplied.
 */
data class ZalnetroFailure(
    val kind: ZalnetroFailureKind,
    val userMessage: String,
    val retryable: Boolean,
    val preserveAudio: Boolean,
    val requestId: String = "",
)
