/*
 * Keeps ReviewEngagement in private shared preferences, with ReviewPromptPolicy deciding validity,
 * eligibility and most next states. All reads and writes run under one lock shared by every
 * instance, so read-modify-write steps don't interleave in-process. Corrupt or partial data reads
 * as null, which callers turn into ineligible or opted out.
 */
package com.zalnetro.android.core

import android.content.Context
import android.content.SharedPreferences

class ReviewEngagementStore(
    private val prefs: SharedPreferences,
) {
    constructor(context: Context) : this(
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE),
    )

    /**
     * Unreadable state counts as opted out.
     */
    fun optedOut(): Boolean = synchronized(lock) {
        read()?.optedOut ?: true
    }

    fun setOptedOut(value: Boolean, version: Int, now: Long = System.currentTimeMillis()): Boolean = synchronized(lock) {
        val state = read()?.takeIf { ReviewPromptPolicy.valid(it, now) }
        if (state != null) {
            // Only the flag changes; the result is whether commit succeeded.
            write(state.copy(optedOut = value))
        } else {
            // Missing or invalid state is rebuilt as a manual attempt and always stored as opted out.
            ReviewPromptPolicy.manuallyAttempted(
                read() ?: ReviewEngagement(optedOut = true),
                now,
                version,
            )?.let { write(it.copy(optedOut = true)) } ?: false
        }
    }

    fun recordCompletion(
        receipt: ReviewCompletionReceipt,
        success: Boolean,
        nonempty: Boolean,
    ) {
        // Claiming before the lock lets rejected receipts skip storage; a claimed receipt stays
        // spent even if read yields null or the write fails.
        if (!receipt.claim(success, nonempty)) return
        synchronized(lock) {
            val state = read() ?: return
            write(ReviewPromptPolicy.completed(state, System.currentTimeMillis()))
        }
    }

    fun eligible(now: Long, version: Int): Boolean = synchronized(lock) {
        read()?.let { ReviewPromptPolicy.eligible(it, now, version) } ?: false
    }

    fun claimAttempt(now: Long, version: Int): Boolean = synchronized(lock) {
        // Null from read or the policy means nothing is written and false returns.
        read()
            ?.let { ReviewPromptPolicy.attempted(it, now, version) }
            ?.let(::write)
            ?: false
    }

    fun recordManualAttempt(now: Long, version: Int): Boolean = synchronized(lock) {
        // Unreadable state is replaced with an opted-out default before the policy runs.
        ReviewPromptPolicy.manuallyAttempted(
            read() ?: ReviewEngagement(optedOut = true),
            now,
            version,
        )?.let(::write) ?: false
    }

    private fun read(): ReviewEngagement? = runCatching {
        // Nothing stored yet gives defaults, which are not opted out.
        if (prefs.all.isEmpty()) {
            ReviewEngagement()
        } else {
            // A missing key, wrong type, more than three days or an unparsable day throws, which
            // runCatching maps to null.
            require(REQUIRED_KEYS.all(prefs::contains))
            val days = requireNotNull(prefs.getStringSet("utc_days", null))
                .also { require(it.size <= 3) }
                .map(String::toLong)
                .toSet()
            ReviewEngagement(
                completedSessions = prefs.getInt("completed_sessions", 0),
                utcDays = days,
                highWaterUtcDay = prefs.getLong("high_water_utc_day", -1),
                lastAttemptAt = prefs.getLong("last_attempt_at", 0),
                lastAttemptVersion = prefs.getInt("last_attempt_version", 0),
                optedOut = prefs.getBoolean("opted_out", false),
            )
        }
    }.getOrNull()

    /**
     * commit is synchronous and its result, or false on an exception, is returned.
     */
    private fun write(state: ReviewEngagement): Boolean = runCatching {
        prefs.edit()
            .putInt("completed_sessions", state.completedSessions)
            .putStringSet("utc_days", state.utcDays.map(Long::toString).toSet())
            .putLong("high_water_utc_day", state.highWaterUtcDay)
            .putLong("last_attempt_at", state.lastAttemptAt)
            .putInt("last_attempt_version", state.lastAttemptVersion)
            .putBoolean("opted_out", state.optedOut)
            .commit()
    }.getOrDefault(false)

    companion object {
        const val PREFERENCES = "zalnetro_review_engagement_v1"
        // Companion-level, so separate store instances still serialize against each other.
        private val lock = Any()
        private val REQUIRED_KEYS = setOf(
            "completed_sessions",
            "utc_days",
            "high_water_utc_day",
            "last_attempt_at",
            "last_attempt_version",
            "opted_out",
        )
    }
}
