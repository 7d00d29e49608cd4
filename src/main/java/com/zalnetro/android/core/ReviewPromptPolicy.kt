/*
 * Pure rules for when to ask for an app review; each takes a stored ReviewEngagement and a
 * millisecond clock and returns a verdict or a new state. completed counts sessions and distinct
 * UTC days, eligible needs those thresholds plus a cooldown and a newer app version, and attempted
 * resets the counters only when eligible. valid guards all of them against state that contradicts
 * itself or the clock.
 */
package com.zalnetro.android.core

internal object ReviewPromptPolicy {
    const val REQUIRED_SESSIONS = 10
    const val REQUIRED_DAYS = 3
    /**
     * 120 days in milliseconds.
     */
    const val COOLDOWN_MILLIS = 120 * 86_400_000L
    const val DAY_MILLIS = 86_400_000L

    /**
     * True only when the distribution flag is set and the installer is the Play Store package.
     */
    fun useNativePlayReview(playDistribution: Boolean, installer: String?): Boolean =
        playDistribution && installer == "com.android.vending"

    // Rejects engagement state that is inconsistent with itself or with the current time.
    fun valid(state: ReviewEngagement, now: Long): Boolean {
        if (now <= 0 ||
            state.completedSessions !in 0..REQUIRED_SESSIONS ||
            state.utcDays.size > REQUIRED_DAYS ||
            state.utcDays.size > state.completedSessions ||
            state.highWaterUtcDay < -1 ||
            state.highWaterUtcDay > now / DAY_MILLIS ||
            state.utcDays.any { it < 0 || it > state.highWaterUtcDay }
        ) return false
        // The attempt time and version must both be zero (no attempt yet) or both be set.
        if (state.lastAttemptAt < 0 ||
            state.lastAttemptAt > now ||
            state.lastAttemptVersion < 0 ||
            (state.lastAttemptAt == 0L) != (state.lastAttemptVersion == 0) ||
            (state.completedSessions > 0 && state.utcDays.isEmpty())
        ) return false
        // For example, an attempt made on UTC day 20 needs highWaterUtcDay of at least 20.
        return state.lastAttemptAt == 0L || (state.lastAttemptAt / DAY_MILLIS) <= state.highWaterUtcDay
    }

    fun completed(state: ReviewEngagement, now: Long): ReviewEngagement {
        // Opted-out or invalid state is returned unchanged, so corrupt counters never advance.
        if (state.optedOut || !valid(state, now)) return state
        val day = now / DAY_MILLIS
        return state.copy(
            completedSessions = (state.completedSessions + 1).coerceAtMost(REQUIRED_SESSIONS),
            utcDays = (state.utcDays + day).sorted().take(REQUIRED_DAYS).toSet(),
            highWaterUtcDay = day
        )
    }

    fun eligible(state: ReviewEngagement, now: Long, version: Int): Boolean =
        !state.optedOut &&
            valid(state, now) &&
            version > state.lastAttemptVersion &&
            state.completedSessions >= REQUIRED_SESSIONS &&
            state.utcDays.size >= REQUIRED_DAYS &&
            (state.lastAttemptAt == 0L || now - state.lastAttemptAt >= COOLDOWN_MILLIS)

    fun attempted(
        state: ReviewEngagement,
        now: Long,
        version: Int
    ): ReviewEngagement? =
        if (!eligible(state, now, version)) null else state.copy(
            completedSessions = 0,
            utcDays = emptySet(),
            highWaterUtcDay = now / DAY_MILLIS,
            lastAttemptAt = now,
            lastAttemptVersion = version
        )

    fun manuallyAttempted(
        state: ReviewEngagement,
        now: Long,
        version: Int
    ): ReviewEngagement? {
        if (now <= 0 || version <= 0) return null
        // The attempt time never moves backwards, even if the clock does.
        val attemptedAt = maxOf(now, state.lastAttemptAt)
        return ReviewEngagement(
            highWaterUtcDay = maxOf(now / DAY_MILLIS, state.highWaterUtcDay, attemptedAt / DAY_MILLIS),
            lastAttemptAt = attemptedAt,
            lastAttemptVersion = maxOf(version, state.lastAttemptVersion),
            optedOut = state.optedOut || !valid(state, now)
        )
    }
}
