/*
 * Opens MainActivity under Robolectric and taps every AndroidRootTab label in turn, expecting each
 * tab's description to appear. The first screen is Setup, which shows Send Feedback.
 */
package com.zalnetro.android

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun rootTabsSwitchOnTap() {
        compose.onNodeWithText(AndroidRootTab.SETUP.description).assertExists()
        compose.onNodeWithText("Send Feedback").assertExists()
        AndroidRootTab.entries.forEach { tab ->
            compose.onNodeWithText(tab.label).performClick()
            compose.onNodeWithText(tab.description).assertExists()
        }
        // The loop ends on the last tab, where Send Feedback is expected to be absent.
        compose.onNodeWithText("Send Feedback").assertDoesNotExist()
    }
}
