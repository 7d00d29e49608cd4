package com.zalnetro.android

import com.zalnetro.android.core.ReviewPromptEnvironment
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to reviewEnvironment; every invoke asks the activity again instead of reusing an
 * earlier result.
 */
private class MainActivityReviewEnvironmentReference(receiver: MainActivity) : FunctionReferenceImpl(
       0,
       receiver,
       MainActivity::class.java,
       "reviewEnvironment",
       "reviewEnvironment()Lcom/zalnetro/android/core/ReviewPromptEnvironment;",
       0,
   ), Function0<ReviewPromptEnvironment> {
      override fun invoke(): ReviewPromptEnvironment = (boundReceiver as MainActivity).reviewEnvironment() }
