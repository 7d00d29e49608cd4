/*
 * Holds the keyboard state for one editor: the page shown, the shift state, the editor's input
 * type, and whether delete is repeating. startEditor or resetForEditor stores the input type.
 * specialized and prose read it to choose the opening page, the visibility and whether
 * auto-capitalization applies. tapShift, syncCaps and committed move the shift state between
 * LOWER, ONCE and LOCKED, and textFor applies it to letter keys. rows builds the layout from the
 * input type and the page.
 */
package com.zalnetro.android.ime

import android.text.InputType

/** Tracks the keyboard page, shift state and key layout for the current editor. */
internal class KeyboardControls {
    var page = KeyboardPage.LETTERS
        private set
    var letterCase = LetterCase.LOWER
        private set
    var inputType = InputType.TYPE_CLASS_TEXT
        private set
    /**
     * Set by a shift tap so that syncCaps stops overriding the user's choice until a letter is
     * committed or the page or editor resets.
     */
    private var manualCase = false
    /**
     * Time of the last shift tap that can start a double tap; -1 means there is none.
     */
    private var lastShiftTap = -1L
    var repeatingDelete = false
        private set
    private var editorIdentity = ""

    fun startDeleteRepeat() { repeatingDelete = true }
    fun stopDeleteRepeat() { repeatingDelete = false }

    /** Returns whether the keyboard state was reset for this editor session. */
    fun startEditor(type: Int, identity: String, restarting: Boolean): Boolean {
        stopDeleteRepeat()
        // State survives only a restart of the same editor identity with the same input type; any
        // other start resets it.
        val resetNeeded = !(restarting && identity == editorIdentity && type == inputType)
        if (resetNeeded) resetForEditor(type)
        editorIdentity = identity
        return resetNeeded
    }

    fun openingVisibility(
        restarting: Boolean,
        editorChanged: Boolean,
        preferenceChanged: Boolean,
        prefersTyping: Boolean,
        currentlyVisible: Boolean,
    ): Boolean = when {
        // A fresh start, a different editor or a changed preference decides anew: number, phone
        // and date editors always open. Otherwise a restart keeps the current visibility.
        !restarting || editorChanged || preferenceChanged -> specialized || prefersTyping
        else -> currentlyVisible
    }

    val specialized: Boolean
        get() = inputType and InputType.TYPE_MASK_CLASS in setOf(
            InputType.TYPE_CLASS_NUMBER,
            InputType.TYPE_CLASS_PHONE,
            InputType.TYPE_CLASS_DATETIME,
        )

    val prose: Boolean
        get() = inputType and InputType.TYPE_MASK_CLASS == InputType.TYPE_CLASS_TEXT &&
            inputType and InputType.TYPE_MASK_VARIATION !in setOf(
            InputType.TYPE_TEXT_VARIATION_URI,
            InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
            InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS,
            InputType.TYPE_TEXT_VARIATION_PASSWORD,
            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
            InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD,
        )

    fun resetForEditor(type: Int) {
        stopDeleteRepeat()
        inputType = type
        page = if (specialized) KeyboardPage.NUMBERS else KeyboardPage.LETTERS
        letterCase = LetterCase.LOWER
        manualCase = false
        lastShiftTap = -1L
    }

    fun hide() = resetForEditor(inputType)

    fun changePage(key: String) {
        stopDeleteRepeat()
        // Unknown keys return before the shift state is touched. "numbers" and "symbols" both open
        // NUMBERS, and "more" opens SYMBOLS.
        page = when (key) {
            "abc" -> KeyboardPage.LETTERS
            "numbers", "symbols" -> KeyboardPage.NUMBERS
            "more" -> KeyboardPage.SYMBOLS
            else -> return
        }
        // A shift lock survives page changes; a one-shot shift is dropped.
        if (letterCase != LetterCase.LOCKED) letterCase = LetterCase.LOWER
        manualCase = false
        lastShiftTap = -1L
    }

    /** Once, then Locked on a second tap within 400 ms; another tap unlocks. */
    fun tapShift(now: Long) {
        // Example: taps at 1000 and 1300 ms lock, since the gap is 300. Taps at 1000 and 1500 ms
        // go to ONCE and then back to LOWER. A tap while locked unlocks and records its time, so
        // another tap within 400 ms locks again.
        letterCase = when {
            letterCase == LetterCase.LOCKED -> LetterCase.LOWER
            lastShiftTap >= 0 && now - lastShiftTap in 0..400 -> LetterCase.LOCKED
            letterCase == LetterCase.ONCE -> LetterCase.LOWER
            else -> LetterCase.ONCE
        }
        manualCase = true
        // Clearing the time after locking stops the unlocking tap from counting as a second tap.
        lastShiftTap = if (letterCase == LetterCase.LOCKED) -1L else now
    }

    fun syncCaps(requested: Boolean) {
        // Editor caps requests apply only on the letters page and never override a manual or
        // locked shift. Non-prose fields such as URLs, e-mail addresses and passwords stay
        // lowercase.
        if (page == KeyboardPage.LETTERS && !manualCase && letterCase != LetterCase.LOCKED) {
            letterCase = if (prose && requested) LetterCase.ONCE else LetterCase.LOWER
        }
    }

    fun textFor(key: String): String =
        if (key.length == 1 && key[0].isLetter() && letterCase != LetterCase.LOWER) key.uppercase() else key

    fun committed(key: String, accepted: Boolean) {
        // A rejected commit leaves the shift state untouched.
        if (!accepted) return
        lastShiftTap = -1L
        // A committed letter uses up a one-shot shift and hands case back to syncCaps; digits and
        // symbols keep it.
        if (key.length == 1 && key[0].isLetter() && letterCase != LetterCase.LOCKED) {
            letterCase = LetterCase.LOWER
            manualCase = false
        }
    }

    fun rows(): List<KeyboardRow> {
        // Number, phone and date editors get a keypad whatever the page. For example, a signed
        // decimal number field's last row is -, ., 0, back, enter.
        when (inputType and InputType.TYPE_MASK_CLASS) {
            InputType.TYPE_CLASS_NUMBER, InputType.TYPE_CLASS_PHONE, InputType.TYPE_CLASS_DATETIME -> {
                val spare = when (inputType and InputType.TYPE_MASK_CLASS) {
                    InputType.TYPE_CLASS_PHONE -> listOf("+", "*", "#")
                    InputType.TYPE_CLASS_DATETIME -> listOf("/", ":", "-")
                    else -> buildList {
                        if (inputType and InputType.TYPE_NUMBER_FLAG_SIGNED != 0) add("-")
                        if (inputType and InputType.TYPE_NUMBER_FLAG_DECIMAL != 0) add(".")
                    }
                }
                return listOf(
                    KeyboardRow(listOf("1", "2", "3")),
                    KeyboardRow(listOf("4", "5", "6")),
                    KeyboardRow(listOf("7", "8", "9")),
                    KeyboardRow(spare + listOf("0", "back", "enter")),
                )
            }
        }
        // The key beside the page switch types / for URLs, @ for e-mail fields, and a comma
        // otherwise.
        val separator = when (inputType and InputType.TYPE_MASK_VARIATION) {
            InputType.TYPE_TEXT_VARIATION_URI -> "/"
            InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS -> "@"
            else -> ","
        }
        return when (page) {
            KeyboardPage.LETTERS -> listOf(
                KeyboardRow("1234567890".map(Char::toString)),
                KeyboardRow("qwertyuiop".map(Char::toString)),
                KeyboardRow("asdfghjkl".map(Char::toString), inset = 18),
                KeyboardRow(listOf("shift") + "zxcvbnm".map(Char::toString) + "back"),
                KeyboardRow(listOf("symbols", separator, "space", ".", "enter")),
            )
            KeyboardPage.NUMBERS -> listOf(
                KeyboardRow("1234567890".map(Char::toString)),
                KeyboardRow(listOf("#", "$", "%", "&", "*", "(", ")", "/", "\\"), inset = 16),
                KeyboardRow(listOf("more", ".", ",", "?", "!", "'", "\"", "back"), inset = 28),
                KeyboardRow(listOf("abc", separator, "space", ".", "enter")),
            )
            KeyboardPage.SYMBOLS -> listOf(
                KeyboardRow(listOf("[", "]", "{", "}", "#", "%", "^", "*", "+", "=")),
                KeyboardRow(listOf("_", "\\", "|", "~", "<", ">", ":", ";", "@"), inset = 16),
                KeyboardRow(listOf("numbers", "-", "$", "`", "€", "£", "¥", "back"), inset = 28),
                KeyboardRow(listOf("abc", separator, "space", ".", "enter")),
            )
        }
    }
}
