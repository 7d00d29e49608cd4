package com.zalnetro.android.core

internal class ReviewSafeDwell {
    companion object {
        const val DWELL_MILLIS = 5_000L
    }

    private var safeSince: Long? = null
    private var lastElapsed: Long? = null

    /**
     * lastElapsed is kept, so a backwards clock is still caught after a reset.
     */
    fun reset() {
        safeSince = null
    }

    // True once the environment has stayed safe for DWELL_MILLIS; a clock going backwards restarts the wait.
    fun ready(environment: ReviewPromptEnvironment, elapsedMillis: Long): Boolean {
        if (elapsedMillis < 0 || elapsedMillis < (lastElapsed ?: elapsedMillis)) reset()
        lastElapsed = elapsedMillis
        if (!environment.safe || elapsedMillis < 0) {
            reset()
            return false
        }
        // The first safe sample starts the wait. Safe samples at 1000 and 6000 return true at
        // 6000.
        val started = safeSince ?: elapsedMillis.also { safeSince = it }
        return elapsedMillis - started >= DWELL_MILLIS
    }
}
