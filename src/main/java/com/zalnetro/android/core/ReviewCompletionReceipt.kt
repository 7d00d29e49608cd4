/*
 * Lets one successful, nonempty live-dictation completion through; the other checks short-circuit
 * before compareAndSet, so failed claims leave the receipt unused.
 */
package com.zalnetro.android.core

import java.util.concurrent.atomic.AtomicBoolean

class ReviewCompletionReceipt(private val source: ReviewCompletionSource) {
    private val consumed = AtomicBoolean(false)
    fun claim(success: Boolean, nonempty: Boolean): Boolean =
        source == ReviewCompletionSource.LIVE_DICTATION && success && nonempty && consumed.compareAndSet(false, true)
}
