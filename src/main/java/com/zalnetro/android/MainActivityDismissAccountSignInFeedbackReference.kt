/*
 * Wraps a MainActivity as a no-argument callback that dismisses the account sign-in feedback.
 */
package com.zalnetro.android

internal class MainActivityDismissAccountSignInFeedbackReference(
      private val receiver: MainActivity,
  ) : Function0<Unit> {
     override fun invoke() { receiver.dismissAccountSignInFeedback() } }
