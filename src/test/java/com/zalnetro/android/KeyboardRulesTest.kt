/*
 * Tests keyboard logic that runs without the input method service. It covers KeyboardControls for
 * shift, pages and key rows, EnterKey for choosing the enter key's label and action, the
 * double-space rule and SpaceTapTracker, KeyboardEditing over a KeyboardEditor, and VoiceMeter
 * scaling. FakeEditor keeps its text as a plain string and logs raw key sends and batch calls, so
 * each fallback path can be forced by refusing a delete or a commit.
 */
package com.zalnetro.android

import android.text.InputType
import android.view.inputmethod.EditorInfo
import com.zalnetro.android.core.VoiceMeter
import com.zalnetro.android.ime.EnterKey
import com.zalnetro.android.ime.KeyboardControls
import com.zalnetro.android.ime.KeyboardEditing
import com.zalnetro.android.ime.KeyboardEditor
import com.zalnetro.android.ime.KeyboardPage
import com.zalnetro.android.ime.LetterCase
import com.zalnetro.android.ime.SpaceResult
import com.zalnetro.android.ime.SpaceTapTracker
import com.zalnetro.android.ime.shouldConvertDoubleSpace
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class KeyboardRulesTest {
    /** An editor over a string; each refusal can be switched on. */
    private class FakeEditor(var text: String, val refuseDelete: Boolean = false, val refuseCommit: Set<String> = emptySet()) : KeyboardEditor {
        /**
         * Records batch begin and end as well as raw DEL and ENTER sends, in call order.
         */
        val events = mutableListOf<String>()
        override fun selectedText(): CharSequence? = null
        override fun beforeCursor(): CharSequence = text
        /**
         * Returns false and leaves text unchanged when the string is in refuseCommit; otherwise it
         * appends the string and returns true.
         */
        override fun commit(text: String) = (text !in refuseCommit).also { if (it) this.text += text }
        /**
         * Fails without touching text when refuseDelete is set or the text is empty; otherwise it
         * drops the last character and succeeds.
         */
        override fun deleteCodePoint() = !refuseDelete && text.isNotEmpty().also { if (it) text = text.dropLast(1) }
        override fun sendDelete() { events += "DEL" }
        override fun sendEnter() { events += "ENTER" }
        override fun action(id: Int) = false
        override fun beginBatch() { events += "begin" }
        override fun endBatch() { events += "end" }
    }

    @Test
    fun controlsPagesShiftAndRows() {
        val controls = KeyboardControls()
        controls.startEditor(InputType.TYPE_CLASS_TEXT, "a", restarting = false)
        // Shift taps 500 ms apart act as two single taps and end in lower case. The taps at 2000
        // and 2400, only 400 ms apart, lock caps instead.
        controls.tapShift(1_000)
        controls.tapShift(1_500)
        assertEquals(LetterCase.LOWER, controls.letterCase)
        controls.tapShift(2_000)
        controls.tapShift(2_400)
        assertEquals(LetterCase.LOCKED, controls.letterCase)
        // Switching to symbols keeps the caps lock, and an unknown page name leaves the page
        // unchanged.
        controls.changePage("more")
        assertEquals(KeyboardPage.SYMBOLS to LetterCase.LOCKED, controls.page to controls.letterCase)
        controls.changePage("bogus")
        assertEquals(KeyboardPage.SYMBOLS, controls.page)
        // Restarting on the same input type returns false, while switching to an email type
        // returns true. The email bottom row places @ and . around the space key.
        assertFalse(controls.startEditor(InputType.TYPE_CLASS_TEXT, "a", restarting = true))
        assertTrue(controls.startEditor(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, "a", restarting = true))
        assertEquals(listOf("symbols", "@", "space", ".", "enter"), controls.rows().last().keys)
        // In the email editor, syncCaps(true) leaves lower case, unlike the plain text editor
        // further down, where it capitalises q.
        controls.syncCaps(true)
        assertEquals(LetterCase.LOWER, controls.letterCase)
        // A signed decimal number field puts - and . beside 0, while a phone field's bottom row
        // has + * # instead.
        controls.startEditor(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED or InputType.TYPE_NUMBER_FLAG_DECIMAL, "b", false)
        assertEquals(listOf("-", ".", "0", "back", "enter"), controls.rows().last().keys)
        assertTrue(controls.openingVisibility(true, false, true, prefersTyping = false, currentlyVisible = false))
        assertEquals(listOf("+", "*", "#", "0", "back", "enter"), controls.apply { resetForEditor(InputType.TYPE_CLASS_PHONE) }.rows().last().keys)
        controls.resetForEditor(InputType.TYPE_CLASS_TEXT)
        controls.syncCaps(true)
        assertEquals("Q" to "space", controls.textFor("q") to controls.textFor("space"))
        // Committing a letter typed under the automatic capital returns the case to lower.
        controls.committed("q", accepted = true)
        assertEquals(LetterCase.LOWER, controls.letterCase)
    }

    @Test
    fun enterKeyFollowsTheEditor() {
        val text = InputType.TYPE_CLASS_TEXT
        // A custom label and action id from the editor win over the standard send action.
        assertEquals(EnterKey("Post", 99), EnterKey.forEditor(text, EditorInfo.IME_ACTION_SEND, 99, "Post"))
        assertEquals(EnterKey("send", EditorInfo.IME_ACTION_SEND), EnterKey.forEditor(text, EditorInfo.IME_ACTION_SEND))
        // IME_FLAG_NO_ENTER_ACTION overrides even a custom label, and enter then inserts a
        // newline. A multi-line text field with no action also gets a newline, but a number field
        // with the flag gets a plain enter with no newline.
        assertEquals(
            EnterKey("enter", newline = true),
            EnterKey.forEditor(text, EditorInfo.IME_ACTION_SEND or EditorInfo.IME_FLAG_NO_ENTER_ACTION, 99, "Post"),
        )
        assertEquals(EnterKey("enter", newline = true), EnterKey.forEditor(text or InputType.TYPE_TEXT_FLAG_MULTI_LINE, EditorInfo.IME_ACTION_NONE))
        assertEquals(EnterKey("enter"), EnterKey.forEditor(InputType.TYPE_CLASS_NUMBER, EditorInfo.IME_FLAG_NO_ENTER_ACTION))
    }

    @Test
    fun doubleSpaceNeedsARapidTapAfterAWord() {
        // Conversion needs a rapid tap after a word or a closing quote. It is refused after an
        // existing double space, after a comma, and after text that looks like part of a web or
        // email address.
        assertTrue(shouldConvertDoubleSpace("said \"hi\" ", true))
        assertFalse(shouldConvertDoubleSpace("hello ", false))
        assertFalse(shouldConvertDoubleSpace("hi  ", true))
        assertFalse(shouldConvertDoubleSpace("see www.example ", true))
        assertFalse(shouldConvertDoubleSpace("mail ada@example ", true))
        assertFalse(shouldConvertDoubleSpace("hi, ", true))
        // With a 300 ms window, the first tap only arms the tracker. A tap exactly 300 ms later,
        // with the cursor one place further on, counts as rapid; one 301 ms after that does not,
        // and a jump of the selection to 2 breaks the run.
        val tracker = SpaceTapTracker(300)
        tracker.selection(5, 5)
        assertFalse(tracker.tap(1_000, selected = false, allowed = true))
        tracker.selection(6, 6)
        assertTrue(tracker.tap(1_300, selected = false, allowed = true))
        assertFalse(tracker.tap(1_601, selected = false, allowed = true))
        tracker.selection(2, 2)
        assertFalse(tracker.tap(1_700, selected = false, allowed = true))
        // After a commit that replaced a selection, the next two taps stay false and only the
        // third counts as rapid, with no selection update in between.
        tracker.textCommitted(replacingSelection = true)
        assertFalse(tracker.tap(2_000, selected = false, allowed = true))
        assertFalse(tracker.tap(2_100, selected = false, allowed = true))
        assertTrue(tracker.tap(2_200, selected = false, allowed = true))
    }

    @Test
    fun spaceAndDeleteFallBack() {
        val editor = FakeEditor("Hi ")
        // A rapid, allowed space after "Hi " deletes that space and commits ". " inside one batch,
        // giving "Hi. ".
        assertEquals(SpaceResult.CONVERTED, KeyboardEditing.space(editor, rapid = true, allowed = true))
        assertEquals("Hi. " to listOf("begin", "end"), editor.text to editor.events)
        // If the delete is refused, the space is simply inserted. If the ". " commit is refused,
        // the result is REJECTED and the text ends as "Hi " again.
        assertEquals(SpaceResult.INSERTED, KeyboardEditing.space(FakeEditor("Hi ", refuseDelete = true), rapid = true, allowed = true))
        val refused = FakeEditor("Hi ", refuseCommit = setOf(". "))
        assertEquals(SpaceResult.REJECTED, KeyboardEditing.space(refused, rapid = true, allowed = true))
        assertEquals("Hi ", refused.text)
        // When conversion is not allowed, even a rapid tap inserts a plain space.
        assertEquals(SpaceResult.INSERTED, KeyboardEditing.space(FakeEditor("Hi "), rapid = true, allowed = false))
        val stubborn = FakeEditor("a", refuseDelete = true)
        // When the editor refuses deleteCodePoint, delete falls back to sendDelete. Enter with a
        // GO action on an editor whose action returns false falls back to sendEnter.
        KeyboardEditing.delete(stubborn)
        KeyboardEditing.enter(stubborn, EnterKey("go", EditorInfo.IME_ACTION_GO))
        assertEquals(listOf("DEL", "ENTER"), stubborn.events)
    }

    @Test
    fun voiceMeterIsPerceptual() {
        // Levels up to at least 100 read as silence and Int.MAX_VALUE reads as full scale. A level
        // of 923 already lands near 0.5, so the scale is far from linear in the raw level.
        assertEquals(0f, VoiceMeter.normalized(0))
        assertEquals(0f, VoiceMeter.normalized(100))
        assertEquals(1f, VoiceMeter.normalized(Int.MAX_VALUE))
        assertEquals(0.5f, VoiceMeter.normalized(923), 0.01f)
    }
}
