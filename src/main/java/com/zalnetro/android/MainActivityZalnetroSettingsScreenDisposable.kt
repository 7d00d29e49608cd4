/*
 * Ends a Compose disposable effect by passing false to the safe-review-screen callback when the
 * effect is disposed.
 */
package com.zalnetro.android

import androidx.compose.runtime.DisposableEffectResult

internal class MainActivityZalnetroSettingsScreenDisposable(
      private val onSafeReviewScreenChanged: (Boolean) -> Unit,
  ) : DisposableEffectResult {
      override fun dispose() {
        onSafeReviewScreenChanged(false)
      }
    }
