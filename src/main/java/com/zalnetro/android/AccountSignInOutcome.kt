/*
 * Sign-in results, each carrying the message text shown for it.
 */
package com.zalnetro.android

internal enum class AccountSignInOutcome(val message: String) {
    REGISTERED("Successfully signed in"),
    NO_ACTIVE_ACCESS("Signed in, but this account does not have active access to Zalnetro."),
}
