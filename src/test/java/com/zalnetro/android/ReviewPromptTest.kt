/*
 * Checks the in-app review prompt under Robolectric. The dialog is expected only after setup is
 * complete, stored engagement meets ReviewPromptPolicy, the window has focus and the main looper
 * has idled through the dwell; its neutral button records an opt-out. completeSetup and
 * writeEligibleEngagement prepare shared state before focus is raised, and the last test drives
 * the store, policy and dwell rules directly.
 */
package com.zalnetro.android

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.zalnetro.android.core.CloudConsent
import com.zalnetro.android.core.ReviewEngagement
import com.zalnetro.android.core.ReviewEngagementStore
import com.zalnetro.android.core.ReviewPromptEnvironment
import com.zalnetro.android.core.ReviewPromptPolicy
import com.zalnetro.android.core.ReviewSafeDwell
import com.zalnetro.android.core.ZalnetroPrefs
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ReviewPromptTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Engagement is written straight into the store's preference file by key name, bypassing
     * ReviewEngagementStore.
     */
    private val engagement = context.getSharedPreferences(ReviewEngagementStore.PREFERENCES, Context.MODE_PRIVATE)

    /**
     * Supplies what the first test needs for reviewEnvironment().safe: cloud consent accepted,
     * microphone permission granted, and the Zalnetro keyboard among the enabled input methods.
     */
    private fun completeSetup() {
        CloudConsent.accept(context.getSharedPreferences(ZalnetroPrefs.NAME, Context.MODE_PRIVATE))
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            .grantPermissions(Manifest.permission.RECORD_AUDIO)
        shadowOf(context.getSystemService(InputMethodManager::class.java)).setEnabledInputMethodInfoList(
            listOf(InputMethodInfo(context.packageName, "com.zalnetro.android.ime.ZalnetroInputMethodService", "Zalnetro", null)),
        )
    }

    private fun writeEligibleEngagement() {
        // Days are whole UTC days since the epoch. The record holds REQUIRED_SESSIONS sessions
        // over the last three days, today as high-water mark, no earlier attempt and no opt-out,
        // and commit writes it synchronously before the activity reads it.
        val today = System.currentTimeMillis() / ReviewPromptPolicy.DAY_MILLIS
        engagement.edit()
            .putInt("completed_sessions", ReviewPromptPolicy.REQUIRED_SESSIONS)
            .putStringSet("utc_days", setOf(today - 2, today - 1, today).map(Long::toString).toSet())
            .putLong("high_water_utc_day", today)
            .putLong("last_attempt_at", 0)
            .putInt("last_attempt_version", 0)
            .putBoolean("opted_out", false)
            .commit()
    }

    /**
     * Advances the main looper six seconds, enough for the 6,000 ms dwell that ReviewSafeDwell
     * needs in the last test.
     */
    private fun dwell() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))

    @Test
    fun feedbackDialogShowsOnceEligibleAndOptsOut() {
        completeSetup()
        writeEligibleEngagement()
        compose.activity.onWindowFocusChanged(true)
        assertTrue(compose.activity.reviewEnvironment().safe)
        dwell()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        // Runs the queued work from the click before the store is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ReviewEngagementStore(context).optedOut())
    }

    @Test
    fun noDialogUntilSetupIsComplete() {
        writeEligibleEngagement()
        compose.activity.onWindowFocusChanged(true)
        assertFalse(compose.activity.reviewEnvironment().safe)
        dwell()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // Not prompting leaves eligibility intact: the store is still eligible for the current
        // version code.
        assertTrue(ReviewEngagementStore(context).eligible(System.currentTimeMillis(), BuildConfig.VERSION_CODE))
    }

    @Test
    fun corruptStateAndBackwardClocksNeverPrompt() {
        val now = System.currentTimeMillis()
        // Only completed_sessions is written, so every other key is missing. The store treats this
        // incomplete record as opted out and not eligible.
        engagement.edit().putInt("completed_sessions", ReviewPromptPolicy.REQUIRED_SESSIONS).commit()
        val store = ReviewEngagementStore(context)
        assertTrue(store.optedOut())
        assertFalse(store.eligible(now, BuildConfig.VERSION_CODE))
        // setOptedOut(false) reports success, yet optedOut stays true, so the incomplete record
        // keeps blocking the prompt.
        assertTrue(store.setOptedOut(false, BuildConfig.VERSION_CODE))
        assertTrue(store.optedOut())
        val day = now / ReviewPromptPolicy.DAY_MILLIS
        assertFalse(ReviewPromptPolicy.valid(ReviewEngagement(completedSessions = 1, utcDays = setOf(day - 1, day), highWaterUtcDay = day), now))
        val dwell = ReviewSafeDwell()
        // The first four flags are true and the last four false; editing is among the flags that
        // must stay false, as the final assertion shows.
        val safe = ReviewPromptEnvironment(true, true, true, true, false, false, false, false)
        // Readiness needs at least 6,000 ms: 1,000 and 5,999 are not enough. An environment with
        // editing set stays not ready even at 20,000 ms.
        assertFalse(dwell.ready(safe, 1_000))
        assertTrue(dwell.ready(safe, 6_000))
        assertFalse(dwell.ready(safe, 5_999))
        assertFalse(dwell.ready(safe.copy(editing = true), 20_000))
    }
}
