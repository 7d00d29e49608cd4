/*
 * One keyboard row: its key names, plus an inset passed with it.
 */
package com.zalnetro.android.ime

internal data class KeyboardRow(val keys: List<String>, val inset: Int = 0)
