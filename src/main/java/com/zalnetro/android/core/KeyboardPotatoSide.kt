/*
 * Maps stored side strings to LEFT or RIGHT by exact match, with LEFT for null or unmatched
 * values.
 */
package com.zalnetro.android.core

enum class KeyboardPotatoSide(
    val preferenceValue: String,
    val displayName: String
) {
    LEFT("left", "Left"),
    RIGHT("right", "Right");

    companion object {
        fun fromPreference(value: String?) =
            values().firstOrNull { it.preferenceValue == value } ?: LEFT
    }
}
