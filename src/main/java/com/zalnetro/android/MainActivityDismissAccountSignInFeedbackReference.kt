package com.zalnetro.android

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound no-argument reference that calls dismissAccountSignInFeedback on the given MainActivity on
 * every invoke.
 */
private class MainActivityDismissAccountSignInFeedbackReference(receiver: MainActivity) : FunctionReferenceImpl(
      0,
      receiver,
      MainActivity::class.java,
      "dismissAccountSignInFeedback",
      "dismissAccountSignInFeedback()V",
      0,
  ), Function0<Unit> {
     override fun invoke() { (boundReceiver as MainActivity).dismissAccountSignInFeedback() } }
