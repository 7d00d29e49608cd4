/*
 * Checks core rules that need neither Android nor a network. It covers how ZalnetroMode parses
 * stored mode lists, defaults and indexes, how WritingContext expands snippets and builds its
 * style and language instructions, and how CloudConsent and VoiceDeletion check consent versions
 * and deletion results.
 */
package com.zalnetro.android

import com.zalnetro.android.core.CloudConsent
import com.zalnetro.android.core.VoiceDeletion
import com.zalnetro.android.core.WritingContext
import com.zalnetro.android.core.ZalnetroMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CoreRulesTest {
    @Test
    fun modeValuesParseAndFallBack() {
        // Parsing trims, ignores case, drops repeats while keeping first order, and skips unknown
        // names, so " raw,NOTES,Raw,bogus" gives RAW then NOTES. When no name is valid,
        // defaultFavoriteModes is returned, and writing a list back drops its repeats.
        assertEquals(listOf(ZalnetroMode.RAW, ZalnetroMode.NOTES), ZalnetroMode.favoriteModesFromValue(" raw,NOTES,Raw,bogus"))
        assertEquals(ZalnetroMode.defaultFavoriteModes, ZalnetroMode.favoriteModesFromValue("bogus"))
        assertEquals("NOTES,RAW", ZalnetroMode.favoriteModeValue(listOf(ZalnetroMode.NOTES, ZalnetroMode.RAW, ZalnetroMode.NOTES)))
        // A default that is not among the allowed modes falls back to the first allowed mode. With
        // an empty allowed list the result is CLEAN, even for a valid name such as "raw".
        assertEquals(ZalnetroMode.RAW, ZalnetroMode.defaultModeFromValue("medical", listOf(ZalnetroMode.RAW)))
        assertEquals(ZalnetroMode.CLEAN, ZalnetroMode.defaultModeFromValue("raw", emptyList()))
        assertEquals(listOf(ZalnetroMode.NOTES, ZalnetroMode.RAW), ZalnetroMode.keyboardModes("RAW,NOTES", "notes"))
        // Indexes out of range are expected to give POLISHED below the range (-3) and MORE_CASUAL
        // above it (99).
        assertEquals(ZalnetroMode.POLISHED to ZalnetroMode.MORE_CASUAL, ZalnetroMode.fromIndex(-3) to ZalnetroMode.fromIndex(99))
        // fromName does not accept the display label "Clean Dictation".
        assertNull(ZalnetroMode.fromName("Clean Dictation"))
    }

    @Test
    fun writingContextAppliesSnippetsAndLanguages() {
        val context = WritingContext(
            styleProfile = " short ",
            vocabulary = "",
            corrections = "",
            snippets = "# comment\nsig = Best,\\nAda\na->b=c\nbad line\nbrb: be right back",
            spokenLanguage = "DE",
            outputLanguage = "French",
        )
        // Triggers match after trimming and ignoring case, and a literal \n in a value becomes a
        // newline. Both = and : separate a trigger from its text, and a trigger may contain
        // symbols, as "a->b" does.
        assertEquals("Best,\nAda", context.applySnippets(" SIG "))
        assertEquals("ok be right back, c", context.applySnippets("ok brb, a->b"))
        assertEquals(
            "User style profile:\nshort\n\nThe user is likely speaking: DE. Return the final text in: French.",
            context.instructionSuffix(),
        )
        // Spoken "DE" is lowercased to "de" for transcription. Spoken "auto" gives no code, and a
        // blank output language falls back to "same", which means no translation and an empty
        // suffix. "Custom" does not turn translation on either.
        assertEquals("de", context.transcriptionLanguageCode())
        assertTrue(context.shouldTranslate())
        val auto = context.copy(styleProfile = "", spokenLanguage = "auto", outputLanguage = " ")
        assertNull(auto.transcriptionLanguageCode())
        assertEquals("same", auto.outputLanguageCode())
        assertFalse(auto.shouldTranslate())
        assertEquals("", auto.instructionSuffix())
        assertFalse(auto.copy(outputLanguage = "Custom").shouldTranslate())
    }

    @Test
    fun consentAndDeletionChecks() {
        assertTrue(CloudConsent.isAccepted(CloudConsent.VERSION))
        assertFalse(CloudConsent.isAccepted(CloudConsent.VERSION + 1))
        assertFalse(CloudConsent.isAccepted(0))
        // Deletion counts as confirmed only when the list of remaining slots is known and no
        // longer holds the deleted slot. A null list, or one still holding slot 1, throws.
        VoiceDeletion.requireDeleted(1, listOf(2))
        listOf(null, listOf(1)).forEach { remaining ->
            val error = assertThrows(IllegalStateException::class.java) { VoiceDeletion.requireDeleted(1, remaining) }
            assertEquals("Cloud deletion was not confirmed. Retry deletion.", error.message)
        }
        // Slot 3 throws IllegalArgumentException even with an empty remaining list.
        assertThrows(IllegalArgumentException::class.java) { VoiceDeletion.requireDeleted(3, emptyList()) }
        // The account key ignores a trailing slash on the URL, and both case and surrounding
        // spaces in the email.
        assertEquals(VoiceDeletion.accountKey("https://a.example/", " Ada@Example.com"), VoiceDeletion.accountKey("https://a.example", "ada@example.com"))
    }
}
