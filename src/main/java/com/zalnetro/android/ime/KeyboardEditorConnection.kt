/*
 * Carries out KeyboardEditor calls on an Android InputConnection.
 */
package com.zalnetro.android.ime

import android.view.KeyEvent
import android.view.inputmethod.InputConnection

internal class KeyboardEditorConnection(private val connection: InputConnection) : KeyboardEditor {
    override fun selectedText(): CharSequence? = connection.getSelectedText(0)

    /**
     * At most 256 characters are read, which bounds the token shouldConvertDoubleSpace checks for
     * URL and e-mail markers.
     */
    override fun beforeCursor(): CharSequence? = connection.getTextBeforeCursor(256, 0)

    /**
     * A cursor position of 1 leaves the cursor after the committed text.
     */
    override fun commit(text: String): Boolean = connection.commitText(text, 1)

    override fun deleteCodePoint(): Boolean = connection.deleteSurroundingTextInCodePoints(1, 0)

    override fun sendDelete() = send(KeyEvent.KEYCODE_DEL)

    override fun sendEnter() = send(KeyEvent.KEYCODE_ENTER)

    override fun action(id: Int): Boolean = connection.performEditorAction(id)

    override fun beginBatch() { connection.beginBatchEdit() }

    override fun endBatch() { connection.endBatchEdit() }

    /**
     * Sends one key press as a down event followed by an up event.
     */
    private fun send(code: Int) {
        connection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        connection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }
}
