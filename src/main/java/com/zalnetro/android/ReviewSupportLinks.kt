/*
 * Decides whether this install should use the native Play review and opens the two support links
 * in an external viewer. isPlayInstall reads the installing package with the call that fits the
 * API level and leaves the decision to ReviewPromptPolicy. Any exception counts as not a Play
 * install.
 */
package com.zalnetro.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.zalnetro.android.core.ReviewPromptPolicy

internal object ReviewSupportLinks {
  const val FEEDBACK = "https://support.example/contact"
  const val PLAY_LISTING = "https://play.google.com/store/apps/details?id=com.zalnetro.android"

  fun isPlayInstall(context: Context): Boolean {
    // Builds without Play distribution skip the package manager lookup entirely.
    if (!BuildConfig.PLAY_DISTRIBUTION) return false
    return runCatching {
      val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
      } else {
        @Suppress("DEPRECATION")
        context.packageManager.getInstallerPackageName(context.packageName)
      }
      ReviewPromptPolicy.useNativePlayReview(
        BuildConfig.PLAY_DISTRIBUTION,
        installer,
      )
    }.getOrDefault(false)
  }

  fun open(context: Context, url: String) {
    // Only the two known links may be opened.
    if (url != FEEDBACK && url != PLAY_LISTING) return
    // A missing handler or any other failure from startActivity is swallowed, so the tap simply
    // has no effect.
    runCatching {
      context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
  }
}
