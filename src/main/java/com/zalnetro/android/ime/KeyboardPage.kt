/*
 * The three key pages that KeyboardControls shows for text editors.
 */
package com.zalnetro.android.ime

internal enum class KeyboardPage { LETTERS, NUMBERS, SYMBOLS }
