/*
 * Snapshot that ReviewEngagementStore saves field by field; the defaults describe nothing recorded
 * yet.
 */
package com.zalnetro.android.core

data class ReviewEngagement(
    val completedSessions: Int = 0,
    val utcDays: Set<Long> = emptySet(),
    val highWaterUtcDay: Long = -1,
    val lastAttemptAt: Long = 0,
    val lastAttemptVersion: Int = 0,
    val optedOut: Boolean = false,
)
