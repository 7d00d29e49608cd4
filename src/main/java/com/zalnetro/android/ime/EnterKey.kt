/*
 * Picks the enter key's label and behaviour from an editor's input type and IME options;
 * KeyboardEditing.enter then runs the action, inserts a newline, or sends an enter key event.
 */
package com.zalnetro.android.ime

import android.text.InputType
import android.view.inputmethod.EditorInfo

internal data class EnterKey(val label: String, val action: Int? = null, val newline: Boolean = false) {
    companion object {
        fun forEditor(type: Int, options: Int, customId: Int = 0, customLabel: String? = null): EnterKey {
            val noEnter = options and EditorInfo.IME_FLAG_NO_ENTER_ACTION != 0
            // A custom action needs both a non-blank label and a non-zero id, and the no-enter
            // flag overrides it.
            if (!noEnter && !customLabel.isNullOrBlank() && customId != 0) {
                return EnterKey(customLabel, customId, newline = false)
            }
            val id = options and EditorInfo.IME_MASK_ACTION
            if (!noEnter) {
                when (id) {
                    EditorInfo.IME_ACTION_SEND -> return EnterKey("send", id)
                    EditorInfo.IME_ACTION_DONE -> return EnterKey("done", id)
                    EditorInfo.IME_ACTION_SEARCH -> return EnterKey("search", id)
                    EditorInfo.IME_ACTION_GO -> return EnterKey("go", id)
                    EditorInfo.IME_ACTION_NEXT -> return EnterKey("next", id)
                    EditorInfo.IME_ACTION_PREVIOUS -> return EnterKey("previous", id)
                }
            }
            // Only text editors get a newline key, and the no-enter flag gives single-line text
            // one too. For example, a text field asking for SEND with that flag gets a plain enter
            // that inserts a newline.
            val multiline = type and InputType.TYPE_MASK_CLASS == InputType.TYPE_CLASS_TEXT &&
                (type and InputType.TYPE_TEXT_FLAG_MULTI_LINE != 0 || noEnter)
            return EnterKey("enter", newline = multiline)
        }
    }
}
