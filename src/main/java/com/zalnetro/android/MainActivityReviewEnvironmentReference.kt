/*
 * Exposes MainActivity's review prompt environment as a no-argument function that asks the
 * activity again on each call.
 */
package com.zalnetro.android

import com.zalnetro.android.core.ReviewPromptEnvironment

internal class MainActivityReviewEnvironmentReference(
       private val receiver: MainActivity,
   ) : Function0<ReviewPromptEnvironment> {
      override fun invoke(): ReviewPromptEnvironment = receiver.reviewEnvironment() }
