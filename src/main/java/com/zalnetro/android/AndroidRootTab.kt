/*
 * Defines the app's top-level tabs, each with a short label and a one-line description of what the
 * tab covers, declared in the order Setup, Account, Dictate, Tools, Recent.
 */
package com.zalnetro.android

internal enum class AndroidRootTab(
    val label: String,
    val description: String,
) {
    SETUP(
        label = "Setup",
        description = "Keyboard, mic, and first-run steps",
    ),
    ACCOUNT(
        label = "Account",
        description = "Sign in and account status",
    ),
    DICTATE(
        label = "Dictate",
        description = "How to use the Android keyboard",
    ),
    TOOLS(
        label = "Tools",
        description = "Modes, language, audio import, recovery, and voice focus",
    ),
    RECENT(
        label = "Recent",
        description = "Last dictations from this phone",
    ),
}
