/*
 * Turns delete, enter and space presses into edits through a KeyboardEditor, and a rapid double
 * space can become a period.
 */
package com.zalnetro.android.ime

internal object KeyboardEditing {
    fun delete(editor: KeyboardEditor) {
        val selection = editor.selectedText()
        // With no selection, delete removes one code point and falls back to a delete key event if
        // that fails; a selection is replaced with nothing.
        if (selection.isNullOrEmpty() && !editor.deleteCodePoint()) editor.sendDelete()
        else if (!selection.isNullOrEmpty()) editor.commit("")
    }

    fun enter(editor: KeyboardEditor, key: EnterKey) {
        // The editor action wins if it succeeds; otherwise a newline key commits a newline. If
        // neither succeeds, an enter key event is sent.
        if (key.action != null && editor.action(key.action) || (key.newline && editor.commit("\n"))) return
        editor.sendEnter()
    }

    fun space(editor: KeyboardEditor, rapid: Boolean, allowed: Boolean): SpaceResult {
        if (allowed) {
            val selection = editor.selectedText()
            if ((selection == null || selection.isEmpty()) && shouldConvertDoubleSpace(editor.beforeCursor(), rapid)) {
                editor.beginBatch()
                try {
                    // Example: "hello " plus a rapid space removes the first space and commits ".
                    // ", giving "hello. ". If that commit fails, a single space is put back and
                    // REJECTED is returned.
                    if (!editor.deleteCodePoint()) {
                        return if (editor.commit(" ")) SpaceResult.INSERTED else SpaceResult.REJECTED
                    }
                    return if (editor.commit(". ")) {
                        SpaceResult.CONVERTED
                    } else {
                        editor.commit(" ")
                        SpaceResult.REJECTED
                    }
                } finally { editor.endBatch() }
            }
        }
        return if (editor.commit(" ")) SpaceResult.INSERTED else SpaceResult.REJECTED
    }
}
