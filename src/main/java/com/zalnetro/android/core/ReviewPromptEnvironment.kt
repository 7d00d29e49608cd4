/*
 * Snapshot of the UI conditions that decide whether a review prompt may appear; every default is
 * the blocking value, so both checks fail until fields are set.
 */
package com.zalnetro.android.core

internal data class ReviewPromptEnvironment(
    val resumed: Boolean = false,
    val focused: Boolean = false,
    val safeScreen: Boolean = false,
    val setupComplete: Boolean = false,
    val busy: Boolean = true,
    val dialogShowing: Boolean = true,
    val keyboardVisible: Boolean = true,
    val editing: Boolean = true
) {
    val safe: Boolean
        get() = resumed && focused && safeScreen && setupComplete &&
            !busy && !dialogShowing && !keyboardVisible && !editing

    /**
     * A looser check that ignores screen, setup, keyboard and editing state.
     */
    val safeForManualLink: Boolean
        get() = resumed && focused && !busy && !dialogShowing
}
