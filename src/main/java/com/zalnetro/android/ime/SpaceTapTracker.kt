/*
 * Decides whether a space tap should convert, which happens when it comes within timeout of the
 * previous tap. Callers report cursor moves through selection. A collapsed cursor that lands
 * exactly one past the position held at the last tap counts as that tap's own insertion and keeps
 * the timing. Any other selection change clears the timing. textCommitted clears all state, and
 * when the commit replaced a selection it arms a suppression so the second tap after it does not
 * convert.
 */
package com.zalnetro.android.ime

class SpaceTapTracker(private val timeout: Long) {
    private var lastTap: Long? = null
    private var cursor = -1
    private var expectedCursor: Int? = null
    // After text commits onto a replaced selection, the second space typed right afterwards
    // must not be converted.
    private var suppressRapidConversion = false
    private var suppressionFirstSpaceSeen = false

    fun reset() {
        resetTapTiming()
        suppressRapidConversion = false
        suppressionFirstSpaceSeen = false
    }

    fun textCommitted(replacingSelection: Boolean) {
        reset()
        if (replacingSelection) suppressRapidConversion = true
    }

    fun selection(start: Int, end: Int) {
        // For example, a tap with the cursor at 5 expects 6, so selection(6, 6) keeps the timing
        // but selection(7, 7) or any range clears it.
        if (start != end || expectedCursor == null || expectedCursor != end) {
            // Once the first suppressed space has been seen, a full reset also disarms the
            // suppression.
            if (suppressionFirstSpaceSeen) reset() else resetTapTiming()
        }
        expectedCursor = null
        cursor = if (start != end) -1 else end
    }

    fun tap(now: Long, selected: Boolean, allowed: Boolean): Boolean {
        if (selected || !allowed) {
            reset()
            cursor = -1
            return false
        }

        val last = lastTap
        // A negative gap, from an earlier now than the last tap, never counts as rapid.
        val rapidConversion = last != null && now - last in 0..timeout
        val suppressiveSpace = suppressRapidConversion && suppressionFirstSpaceSeen
        if (suppressRapidConversion) {
            if (suppressionFirstSpaceSeen) {
                suppressRapidConversion = false
                suppressionFirstSpaceSeen = false
            } else {
                suppressionFirstSpaceSeen = true
            }
        }
        lastTap = now
        // A cursor of -1 leaves expectedCursor null, so the next selection report clears the
        // timing.
        if (cursor >= 0) {
            expectedCursor = cursor + 1
            cursor += 1
        }
        return rapidConversion && !suppressiveSpace
    }

    private fun resetTapTiming() {
        lastTap = null
        expectedCursor = null
    }
}
