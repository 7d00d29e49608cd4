/*
 * Shift states: off, shift for the next letter, or locked on.
 */
package com.zalnetro.android.ime

internal enum class LetterCase { LOWER, ONCE, LOCKED }
