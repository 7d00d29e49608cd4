package com.zalnetro.android.ime

/** Edit operations on the app's current input connection. */
internal interface KeyboardEditor {
    fun selectedText(): CharSequence?
    fun beforeCursor(): CharSequence?
    fun commit(text: String): Boolean
    /**
     * Returns false if refused. Callers then fall back to a key event or a plain space.
     */
    fun deleteCodePoint(): Boolean
    fun sendDelete()
    fun sendEnter()
    fun action(id: Int): Boolean
    fun beginBatch()
    fun endBatch()
}
