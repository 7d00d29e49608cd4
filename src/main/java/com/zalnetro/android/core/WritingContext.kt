/*
 * Holds the user's writing preferences and turns them into prompt text, language codes and snippet
 * expansion. instructionSuffix joins the non-blank sections with blank lines, putting the language
 * sentence from languageInstruction last. applySnippets parses the snippets text line by line and
 * applies each rule in order to the running text. fromPrefs builds an instance from
 * SharedPreferences, defaulting the languages to "auto" and "same".
 */
package com.zalnetro.android.core

import android.content.SharedPreferences

data class WritingContext(
    val styleProfile: String,
    val vocabulary: String,
    val corrections: String,
    val snippets: String,
    val spokenLanguage: String,
    val outputLanguage: String,
) {

    fun instructionSuffix(): String {
        val parts = buildList {
            if (styleProfile.isNotBlank()) add("User style profile:\n${styleProfile.trim()}")
            if (vocabulary.isNotBlank()) add("Preferred vocabulary, names, acronyms, and terminology:\n${vocabulary.trim()}")
            if (corrections.isNotBlank()) add("User-approved corrections. Apply these when context supports it:\n${corrections.trim()}")
            // Added only when languageInstruction returns something, which needs a spoken or an
            // output language.
            languageInstruction().takeIf(String::isNotBlank)?.let(::add)
        }
        return parts.joinToString("\n\n")
    }

    fun transcriptionLanguageCode(): String? =
        spokenLanguage.trim().lowercase()
            .takeIf { it.isNotBlank() && it != "auto" && it != "auto-detect" && it.length in 2..5 }

    /**
     * A blank output language falls back to "same", so shouldTranslate returns false for it.
     */
    fun outputLanguageCode(): String = outputLanguage.trim().ifBlank { "same" }

    fun shouldTranslate(): Boolean {
        val output = outputLanguageCode()
        return !output.equals("same", true) &&
            !output.equals("same as spoken", true) &&
            !output.equals("custom", true)
    }

    fun applySnippets(text: String): String {
        var current = text
        for ((trigger, content) in parsedSnippets()) {
            // If the whole trimmed text matches a trigger, only that content is returned, and
            // earlier replacements are dropped.
            if (current.trim().equals(trigger, ignoreCase = true)) return content
            // Case-insensitive replacement. Each later rule sees the text already changed by
            // earlier ones.
            current = current.replace(trigger, content, ignoreCase = true)
        }
        return current
    }

    private fun languageInstruction(): String {
        val spoken = spokenLanguage.trim()
        val output = outputLanguage.trim()
        val hasSpoken = spoken.isNotBlank() && !spoken.equals("auto", true) && !spoken.equals("auto-detect", true)
        val hasOutput = output.isNotBlank() && !output.equals("same", true) && !output.equals("same as spoken", true)
        if (!hasSpoken && !hasOutput) return ""
        val spokenText = if (hasSpoken) "The user is likely speaking: $spoken." else "Detect the spoken language automatically."
        val outputText = if (hasOutput) "Return the final text in: $output." else "Return the final text in the same language unless the user clearly asks otherwise."
        return "$spokenText $outputText"
    }

    private fun parsedSnippets(): List<Pair<String, String>> =
        snippets.lineSequence().mapNotNull { line ->
            val trimmed = line.trim()
            if (trimmed.isBlank() || trimmed.startsWith("#")) return@mapNotNull null
            // "=" takes priority over "->" and ":". For example, "a->b=c" splits at "=", giving
            // trigger "a->b" and content "c".
            val separator = when {
                "=" in trimmed -> "="
                "->" in trimmed -> "->"
                ":" in trimmed -> ":"
                else -> return@mapNotNull null
            }
            val pieces = trimmed.split(separator, limit = 2)
            val trigger = pieces.getOrNull(0)?.trim().orEmpty()
            val content = pieces.getOrNull(1)?.trim().orEmpty()
            // Lines with a blank trigger or blank content are skipped. A literal backslash-n in
            // the content becomes a real newline.
            if (trigger.isBlank() || content.isBlank()) null else trigger to content.replace("\\n", "\n")
        }.toList()

    companion object {
        fun fromPrefs(prefs: SharedPreferences) = WritingContext(
            styleProfile = prefs.getString("style_profile", "").orEmpty(),
            vocabulary = prefs.getString("vocabulary", "").orEmpty(),
            corrections = prefs.getString("corrections", "").orEmpty(),
            snippets = prefs.getString("snippets", "").orEmpty(),
            spokenLanguage = prefs.getString("spoken_language", "auto").orEmpty(),
            outputLanguage = prefs.getString("output_language", "same").orEmpty(),
        )
    }
}
