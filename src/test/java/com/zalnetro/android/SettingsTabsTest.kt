package com.zalnetro.android

import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.zalnetro.android.core.CloudConsent
import com.zalnetro.android.core.ZalnetroMode
import com.zalnetro.android.core.ZalnetroPrefs
import com.zalnetro.stubs.BackendStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTabsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val server: BackendStandIn = TestHost.standIn()
    private val prefs get() = compose.activity.prefs

    @After
    fun tearDown() = server.close()

    /**
     * Scrolls the node into view first, since many targets sit below the fold.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * waitUntil fails the test if busy is still true after 5,000 ms.
     */
    private fun settle() = compose.waitUntil(5_000) { !compose.activity.busy }

    private fun signIn(email: String, password: String = TestHost.PASSWORD) {
        prefs.edit().putString(ZalnetroPrefs.KEY_BACKEND_URL, server.url).commit()
        CloudConsent.accept(prefs)
        click("Account")
        compose.onNodeWithText("Email").performTextInput(email)
        compose.onNodeWithText("Password").performTextInput(password)
        click("Sign in")
        settle()
        compose.waitForIdle()
    }

    @Test
    fun consentIsAcceptedAndDeclined() {
        click("Accept")
        assertTrue(CloudConsent.isAccepted(prefs))
        compose.onNodeWithText("Cloud processing is accepted.").assertExists()
        click("Decline")
        assertFalse(CloudConsent.isAccepted(prefs))
    }

    @Test
    fun signInRegistersTheDeviceAndTheFeedbackIsDismissed() {
        signIn(TestHost.EMAIL)
        compose.onNodeWithText(AccountSignInOutcome.REGISTERED.message).assertExists()
        assertEquals("device-1", prefs.getString(ZalnetroPrefs.KEY_BACKEND_DEVICE_ID, ""))
        click("Dismiss")
        compose.onNodeWithText(AccountSignInOutcome.REGISTERED.message).assertDoesNotExist()
    }

    @Test
    fun inactivePlanAndWrongPasswordAreReported() {
        signIn(TestHost.INACTIVE_EMAIL)
        compose.onNodeWithText(AccountSignInOutcome.NO_ACTIVE_ACCESS.message).assertExists()
        click("Sign out")
        compose.onNodeWithText("Password").performTextInput("wrong")
        click("Sign in")
        settle()
        compose.onNodeWithText("Sign-in failed. Check your email and password.").assertExists()
    }

    @Test
    fun deletedAccountSignsOutAndCannotSignInAgain() {
        signIn(TestHost.EMAIL)
        click("Delete account")
        compose.onNodeWithText("Delete").performClick()
        settle()
        compose.onNodeWithText("Account deleted.").assertExists()
        assertEquals("", prefs.getString(ZalnetroPrefs.KEY_BACKEND_TOKEN, ""))
        compose.onNodeWithText("Password").performTextInput(TestHost.PASSWORD)
        click("Sign in")
        settle()
        compose.onNodeWithText("Sign-in failed. Check your email and password.").assertExists()
    }

    @Test
    fun secureModeFollowsTheAccount() {
        signIn(TestHost.EMAIL)
        compose.onNodeWithContentDescription("Secure Mode").performScrollTo().performClick()
        settle()
        // The local flag is cleared by hand; syncSecureMode is expected to restore true from the
        // account's stored preferences.
        prefs.edit().putBoolean(ZalnetroPrefs.KEY_SECURE_MODE, false).commit()
        compose.activity.syncSecureMode()
        settle()
        assertTrue(prefs.getBoolean(ZalnetroPrefs.KEY_SECURE_MODE, false))
    }

    @Test
    fun modesChosenInToolsReachTheKeyboard() {
        click("Tools")
        compose.onNodeWithContentDescription("Favourite Raw Transcript").performScrollTo().performClick()
        compose.onNodeWithContentDescription("Default Notes").performScrollTo().performClick()
        // MEDICAL's disclaimer is expected to be on the Tools page.
        compose.onNodeWithText(ZalnetroMode.MEDICAL.disclaimer!!).assertExists()
        // keyboardModes builds the list from the two saved preferences; the expected list puts the
        // chosen default NOTES first.
        assertEquals(
            listOf(ZalnetroMode.NOTES, ZalnetroMode.CLEAN, ZalnetroMode.POLISHED),
            ZalnetroMode.keyboardModes(
                prefs.getString(ZalnetroPrefs.KEY_FAVORITE_MODES, null),
                prefs.getString(ZalnetroPrefs.KEY_DEFAULT_MODE, null),
            ),
        )
    }

    @Test
    fun voiceSampleIsUploadedAndItsCloudCopyDeleted() {
        signIn(TestHost.EMAIL)
        click("Tools")
        compose.activity.voiceSampleFile(1).writeBytes(ByteArray(48_000) { it.toByte() })
        compose.onNodeWithContentDescription("Voice Lock sync").performScrollTo().performClick().assertIsOn()
        click("Upload 1")
        settle()
        compose.onNodeWithText("Voice sample 1 uploaded and active.").assertExists()
        // cloudDeletionOwed is expected to be true while a cloud copy of sample 1 exists, and
        // false once Delete 1 has succeeded.
        assertTrue(compose.activity.cloudDeletionOwed(1))
        click("Delete 1")
        settle()
        compose.onNodeWithText("Voice sample 1 deleted.").assertExists()
        assertFalse(compose.activity.cloudDeletionOwed(1))
        click("Show account samples")
        settle()
        compose.onNodeWithText("Account samples: none; active: null").assertExists()
    }
}
