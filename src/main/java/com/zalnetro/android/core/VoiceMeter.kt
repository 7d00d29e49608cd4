package com.zalnetro.android.core

import kotlin.math.log10

object VoiceMeter {
    /** Converts raw audio amplitude to a perceptual 0-1 meter value. */
    fun normalized(amplitude: Int): Float {
        if (amplitude <= 0) return 0f
        val clamped = amplitude.coerceAtMost(Short.MAX_VALUE.toInt())
        val decibels = 20.0 * log10(clamped.toDouble() / Short.MAX_VALUE)
        // Maps -50 dB to 0 and -12 dB to 1; anything louder stays at 1.
        return ((decibels + 50.0) / 38.0).coerceIn(0.0, 1.0).toFloat()
    }
}
