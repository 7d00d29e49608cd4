package com.zalnetro.android.ime

/** True when a rapid second space follows a word or closing mark that is not part of a URL or e-mail address. */
internal fun shouldConvertDoubleSpace(contextBeforeCursor: CharSequence?, isRapidSecondTap: Boolean): Boolean {
    if (!isRapidSecondTap) return false
    val text = contextBeforeCursor?.toString().orEmpty()
    if (!text.endsWith(" ")) return false
    // Example: "hello " gives "hello" and ends in 'o', so it converts. "hi  " ends in a space, so
    // it does not.
    val beforeFirstSpace = text.dropLast(1)
    val last = beforeFirstSpace.lastOrNull() ?: return false
    if (last.isWhitespace()) return false
    val sentenceClose = setOf(')', ']', '}', '"', '\'', '\u2019', '\u201d')
    if (!last.isLetterOrDigit() && last !in sentenceClose) return false

    val token = beforeFirstSpace.takeLastWhile { !it.isWhitespace() }.lowercase()
    return "://" !in token && !token.startsWith("www.") && "@" !in token
}
