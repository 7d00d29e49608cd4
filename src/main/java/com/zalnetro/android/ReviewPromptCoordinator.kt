/*
 * Runs a 500 ms poll on the main looper. When the dwell is ready, the wall clock has not gone
 * backwards and the store finds the version eligible, it dispatches one prompt: the Play review
 * flow for Play installs, otherwise a feedback dialog. inFlight blocks a second dispatch until
 * that flow or dialog finishes. generation lets asynchronous callbacks detect any interaction
 * since the request. resume starts polling, pause stops it and dismisses an open dialog, and both
 * count as interactions.
 */
package com.zalnetro.android

import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.activity.ComponentActivity
import com.zalnetro.android.core.ReviewEngagementStore
import com.zalnetro.android.core.ReviewPromptEnvironment
import com.zalnetro.android.core.ReviewSafeDwell
import com.google.android.play.core.review.ReviewManagerFactory

/**
 * Polls for a safe moment and then shows either the Play in-app review flow or a feedback
 * dialog, with at most one dispatch in flight. Any interaction resets the dwell and invalidates
 * a pending review request.
 */
internal class ReviewPromptCoordinator(
  private val activity: ComponentActivity,
  private val environment: () -> ReviewPromptEnvironment,
) {
  private val store = ReviewEngagementStore(activity)
  private val handler = Handler(Looper.getMainLooper())
  private val dwell = ReviewSafeDwell()
  private var running = false
  private var inFlight = false
  /**
   * Bumped by every interaction; a callback compares it with the value captured at dispatch to
   * tell whether the user acted in between.
   */
  private var generation = 0L
  private var feedbackDialog: AlertDialog? = null
  private var clockBlocked = false
  private var lastWall = 0L
  private val tick = object : Runnable {
    override fun run() {
      if (!running) return
      val now = System.currentTimeMillis()
      // A wall clock that moves backwards blocks prompting for the rest of this instance.
      if (lastWall > 0 && now < lastWall) clockBlocked = true
      lastWall = now
      val ready = dwell.ready(environment(), SystemClock.elapsedRealtime())
      // A pending review request or an open dialog keeps inFlight set, so no second prompt stacks
      // on top of it.
      if (!inFlight && !clockBlocked && ready && store.eligible(now, BuildConfig.VERSION_CODE)) dispatch(now)
      // running is read again here so a tick never reposts itself once pause has cleared it.
      if (running) handler.postDelayed(this, POLL_MS)
    }
  }

  fun resume() {
    running = true
    interaction()
    // Removing any queued tick first keeps repeated resume calls from running two poll loops.
    handler.removeCallbacks(tick)
    handler.post(tick)
  }

  fun pause() {
    running = false
    interaction()
    handler.removeCallbacks(tick)
    feedbackDialog?.dismiss()
    feedbackDialog = null
  }

  fun interaction() {
    generation += 1L
    dwell.reset()
  }

  private fun dispatch(now: Long) {
    // Safety is read again at dispatch time, and the attempt is claimed in the store before any UI
    // appears; if either check fails, nothing is marked in flight.
    if (!environment().safe || !store.claimAttempt(now, BuildConfig.VERSION_CODE)) return
    inFlight = true
    val request = generation
    if (ReviewSupportLinks.isPlayInstall(activity)) {
      runCatching {
        val review = ReviewManagerFactory.create(activity)
        review.requestReviewFlow().addOnCompleteListener { task ->
          // Launch only if nothing changed since the request and it answered within 30 seconds.
          if (!task.isSuccessful || !running || clockBlocked || generation != request ||
            !environment().safe || !dwell.ready(environment(), SystemClock.elapsedRealtime()) ||
            System.currentTimeMillis() < now ||
            System.currentTimeMillis() - now > 30_000L) {
            // Example: a request dispatched at now = 1000 that answers at 32000 gives 31000 >
            // 30000, so the flow is dropped; clearing inFlight lets a later tick try again if the
            // store still allows it.
            inFlight = false
            return@addOnCompleteListener
          }
          runCatching {
            review.launchReviewFlow(activity, task.result).addOnCompleteListener { inFlight = false }
          }.onFailure { inFlight = false }
        }
      }.onFailure { inFlight = false }
    } else {
      feedbackDialog = AlertDialog.Builder(activity)
        .setTitle("Send feedback")
        .setMessage("Share feedback or report a problem with Zalnetro.")
        .setPositiveButton("Send feedback") { _, _ -> ReviewSupportLinks.open(activity, ReviewSupportLinks.FEEDBACK) }
        .setNegativeButton("Not now", null)
        .setNeutralButton("No more invitations") { _, _ -> store.setOptedOut(true, BuildConfig.VERSION_CODE) }
        .setOnDismissListener {
          inFlight = false
          feedbackDialog = null
          // Dismissal counts as an interaction, so another prompt needs a fresh dwell.
          interaction()
        }
        .show()
    }
  }

  private companion object {
    const val POLL_MS = 500L
  }
}
