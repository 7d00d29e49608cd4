/*
 * Maps stored opening-screen strings to enum values by exact, case-sensitive match, falling back
 * to DICTATION for null or unknown values.
 */
package com.zalnetro.android.core

enum class KeyboardOpeningScreen(
    val preferenceValue: String,
    val displayName: String
) {
    DICTATION("dictation", "Dictation controls"),
    TYPING("typing", "Typing keyboard");

    companion object {
        fun fromPreference(value: String?) = values().firstOrNull { it.preferenceValue == value }
            ?: DICTATION
    }
}
