package com.zalnetro.android

import android.Manifest
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import com.zalnetro.android.core.CloudConsent
import com.zalnetro.android.core.ReviewEngagementStore
import com.zalnetro.android.core.ReviewPromptEnvironment
import com.zalnetro.android.core.ZalnetroPrefs
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * The companion app: five root tabs for setup, account, dictation help, tools and recent
 * dictations. Network and file work runs off the main thread and marks the activity busy, so the
 * review prompt never interrupts it.
 */
class MainActivity : ComponentActivity() {
    internal val prefs: SharedPreferences by lazy { getSharedPreferences(ZalnetroPrefs.NAME, MODE_PRIVATE) }
    private val worker = Executors.newCachedThreadPool()
    private val busyOperations = AtomicInteger()
    private var safeReviewScreenShown = false
    private var editing = false
    private var windowFocused = false
    private var dialogsShowing = 0
    private lateinit var reviewPrompt: ReviewPromptCoordinator

    internal var accountSignInFeedback by mutableStateOf<String?>(null)
    internal var busy by mutableStateOf(false)
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        reviewPrompt = ReviewPromptCoordinator(this, MainActivityReviewEnvironmentReference(this))
        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    ZalnetroSettingsScreen { shown -> safeReviewScreenShown = shown }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        reviewPrompt.resume()
    }

    override fun onPause() {
        reviewPrompt.pause()
        super.onPause()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        windowFocused = hasFocus
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        reviewPrompt.interaction()
    }

    override fun onDestroy() {
        worker.shutdown()
        super.onDestroy()
    }

    internal fun reviewEnvironment(): ReviewPromptEnvironment = ReviewPromptEnvironment(
        resumed = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED),
        focused = windowFocused,
        safeScreen = safeReviewScreenShown,
        setupComplete = setupComplete(),
        busy = busyOperations.get() > 0,
        dialogShowing = dialogsShowing > 0,
        keyboardVisible = ViewCompat.getRootWindowInsets(window.decorView)
            ?.isVisible(WindowInsetsCompat.Type.ime()) == true,
        editing = editing,
    )

    /** Setup is complete once cloud processing is accepted, the keyboard enabled and the mic granted. */
    internal fun setupComplete(): Boolean = CloudConsent.isAccepted(prefs) && keyboardEnabled() && microphoneGranted()

    internal fun keyboardEnabled(): Boolean =
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).enabledInputMethodList.any { it.packageName == packageName }

    internal fun microphoneGranted(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    internal fun dismissAccountSignInFeedback() {
        accountSignInFeedback = null
    }

    /** Runs work off the main thread, keeping the activity busy until its result is delivered. */
    internal fun <T> runInBackground(work: () -> T, onResult: (Result<T>) -> Unit) {
        busy = busyOperations.incrementAndGet() > 0
        worker.execute {
            val result = runCatching(work)
            runOnUiThread {
                busy = busyOperations.decrementAndGet() > 0
                onResult(result)
            }
        }
    }

    internal fun editingChanged(focused: Boolean) {
        editing = focused
    }

    internal fun dialogChanged(showing: Boolean) {
        dialogsShowing += if (showing) 1 else -1
    }

    internal fun sendFeedback() {
        if (reviewEnvironment().safeForManualLink) ReviewSupportLinks.open(this, ReviewSupportLinks.FEEDBACK)
    }

    internal fun rateZalnetro() {
        if (!reviewEnvironment().safeForManualLink) return
        ReviewSupportLinks.open(this, ReviewSupportLinks.PLAY_LISTING)
        ReviewEngagementStore(this).recordManualAttempt(System.currentTimeMillis(), BuildConfig.VERSION_CODE)
    }
}

@Composable
internal fun MainActivity.ZalnetroSettingsScreen(onSafeReviewScreenChanged: (Boolean) -> Unit) {
    var selected by rememberSaveable { mutableStateOf(AndroidRootTab.SETUP) }
    DisposableEffect(Unit) {
        onSafeReviewScreenChanged(true)
        MainActivityZalnetroSettingsScreenDisposable(onSafeReviewScreenChanged)
    }
    Column(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
        ScrollableTabRow(selectedTabIndex = selected.ordinal) {
            AndroidRootTab.entries.forEach { tab ->
                Tab(selected = tab == selected, onClick = { selected = tab }, text = { Text(tab.label) })
            }
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            Text(selected.description, style = MaterialTheme.typography.titleMedium)
            when (selected) {
                AndroidRootTab.SETUP -> ReviewSupportSection(onSendFeedback = ::sendFeedback, onRateZalnetro = ::rateZalnetro)
                AndroidRootTab.ACCOUNT -> Unit
                AndroidRootTab.DICTATE -> Unit
                AndroidRootTab.TOOLS -> Unit
                AndroidRootTab.RECENT -> Unit
            }
        }
    }
}
