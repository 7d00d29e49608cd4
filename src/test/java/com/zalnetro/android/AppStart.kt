package com.zalnetro.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.zalnetro.android.core.ZalnetroPrefs
import com.zalnetro.android.ime.ZalnetroInputMethodService
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start, not a test (the suite leaves it out): starts the backend stand-in and points the
 * app's backend URL at it, launches MainActivity in Robolectric, shows each root tab in turn and
 * writes a screenshot of each to target/screenshots; then starts the keyboard on the Email field,
 * types a word with its keys and writes a screenshot of the keyboard.
 * Run with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppStart {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val out = File("target/screenshots").apply { mkdirs() }
    private val backend = TestHost.standIn().also { server ->
        ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences(ZalnetroPrefs.NAME, Context.MODE_PRIVATE)
            .edit().putString(ZalnetroPrefs.KEY_BACKEND_URL, server.url).commit()
        println("Backend stand-in: ${server.url} (${TestHost.EMAIL} / ${TestHost.PASSWORD})")
    }

    @Test
    fun start() {
        AndroidRootTab.entries.forEach { tab ->
            compose.onAllNodesWithText(tab.label).onFirst().performClick()
            compose.waitForIdle()
            screenshot(compose.activity.window.decorView, "tab-${tab.ordinal + 1}-${tab.name.lowercase()}")
        }
        startKeyboardOnEmailField()
        backend.close()
    }

    /** Starts the keyboard on the Account tab's Email field, as the host does, and types with its keys. */
    private fun startKeyboardOnEmailField() {
        compose.onAllNodesWithText(AndroidRootTab.ACCOUNT.label).onFirst().performScrollTo().performClick()
        compose.onNodeWithText("Email").performClick()
        compose.waitForIdle()
        val field = compose.activity.window.decorView.findFocus()
        val info = EditorInfo()
        val connection = field.onCreateInputConnection(info)
        compose.activity.prefs.edit().putString(ZalnetroPrefs.KEY_KEYBOARD_OPENING_SCREEN, "typing").commit()
        val keyboard = Robolectric.setupService(ZalnetroInputMethodService::class.java)
        (keyboard.onCreateInputMethodInterface() as InputMethod).startInput(connection, info)
        val view = keyboard.onCreateInputView()
        keyboard.onStartInputView(info, false)
        listOf("a", "d", "a").forEach { view.findViewWithTag<View>(it).performClick() }
        compose.waitForIdle()
        screenshot(compose.activity.window.decorView, "tab-2-account-typed")
        val width = compose.activity.window.decorView.width
        view.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        )
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        screenshot(view, "keyboard")
    }

    private fun screenshot(view: View, name: String) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(out, "$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
