/*
 * Hosts the app's tabbed settings screen and runs the work its tabs ask for: writing preferences,
 * signing in to and syncing with the backend, recording and syncing voice samples, importing audio
 * files, and retrying unfinished recordings. Slow work goes through runInBackground, which counts
 * operations in flight and delivers each result on the main thread. Most results then bump
 * prefsVersion so the Compose tabs re-read stored state. Imports and retries each own a session
 * directory through SessionOwners and rewrite its manifest.json at every stage, so an interrupted
 * or failed run leaves a status and error for the recovery list. Lifecycle, focus, dialog, editing
 * and busy state feed reviewEnvironment, which the review prompt coordinator reads.
 */
package com.zalnetro.android

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.edit
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import com.zalnetro.android.core.AudioImportChunker
import com.zalnetro.android.core.BackendClient
import com.zalnetro.android.core.CloudConsent
import com.zalnetro.android.core.DiarizationUtils
import com.zalnetro.android.core.DurableCompletion
import com.zalnetro.android.core.OperationGeneration
import com.zalnetro.android.core.RecoverySafety
import com.zalnetro.android.core.RecoverySession
import com.zalnetro.android.core.RecoveryStore
import com.zalnetro.android.core.ReviewEngagementStore
import com.zalnetro.android.core.ReviewPromptEnvironment
import com.zalnetro.android.core.SessionFiles
import com.zalnetro.android.core.SessionOwners
import com.zalnetro.android.core.SessionSettings
import com.zalnetro.android.core.VoiceDeletion
import com.zalnetro.android.core.ZalnetroMode
import com.zalnetro.android.core.ZalnetroPrefs
import com.zalnetro.android.core.meetingOutcomesJson
import com.zalnetro.android.core.meetingOutcomesMarkdown
import com.zalnetro.android.core.reconciledSecureMode
import com.zalnetro.android.core.signInFailureMessage
import com.zalnetro.android.core.timingSummary
import com.zalnetro.android.core.toZalnetroFailure
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/**
 * The companion app: five root tabs for setup, account, dictation help, tools and recent
 * dictations. Network and file work runs off the main thread and marks the activity busy, so the
 * review prompt never interrupts it.
 */
class MainActivity : ComponentActivity() {
    /**
     * Opened on first use, when the activity already has a context. Most writes here use commit =
     * true, so a value is on disk before the next step reads it or reports success.
     */
    internal val prefs: SharedPreferences by lazy { getSharedPreferences(ZalnetroPrefs.NAME, MODE_PRIVATE) }
    /**
     * A cached pool starts a new thread whenever none is idle, so a long import does not hold up a
     * short account call. It is shut down in onDestroy.
     */
    private val worker = Executors.newCachedThreadPool()
    /**
     * Counts runInBackground tasks whose results have not yet been delivered. It is incremented
     * before a task is queued and decremented on the main thread just before its callback, and
     * reviewEnvironment treats any positive count as busy.
     */
    private val busyOperations = AtomicInteger()
    /**
     * Set through the callback that ZalnetroSettingsScreen receives in onCreate; the screen
     * reports true when it enters composition.
     */
    private var safeReviewScreenShown = false
    /**
     * Set by editingChanged, which is fed from text field focus, and read only by
     * reviewEnvironment.
     */
    private var editing = false
    private var windowFocused = false
    /**
     * A counter rather than a flag, so overlapping dialogs add up: with two open and one closed it
     * is still 1 and counts as showing. Each dialogChanged(true) needs a matching
     * dialogChanged(false).
     */
    private var dialogsShowing = 0
    /**
     * Assigned in onCreate; onResume, onPause and onUserInteraction all use it and run only after
     * onCreate.
     */
    private lateinit var reviewPrompt: ReviewPromptCoordinator

    /**
     * Bound to the main looper, so the delayed stop of a voice recording runs on the UI thread,
     * where Compose state may be written.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Null hides the sign-in feedback. signIn sets it and dismissAccountSignInFeedback clears it.
     */
    internal var accountSignInFeedback by mutableStateOf<String?>(null)
    /**
     * Compose-visible mirror of busyOperations, updated on each increment and decrement so the UI
     * can react to work in progress.
     */
    internal var busy by mutableStateOf(false)
        private set

    /** Bumped whenever stored settings or system state may have changed, so the tabs re-read them. */
    internal var prefsVersion by mutableIntStateOf(0)
    /**
     * Status lines for the account, tools and voice profile areas, overwritten by the latest
     * result from each kind of call.
     */
    internal var accountMessage by mutableStateOf("")
    internal var toolsMessage by mutableStateOf("")
    internal var voiceProfileSummary by mutableStateOf("")
    /**
     * Non-null only between a successful recorder start and the delayed stop, holding the slot
     * being recorded.
     */
    internal var recordingSlot by mutableStateOf<Int?>(null)
    /**
     * Progress and result text for imports and recovery retries. The final result text is gated by
     * the matching generation below.
     */
    internal var importMessage by mutableStateOf("")
    internal var recoveryMessage by mutableStateOf("")
    /**
     * begin() returns a token for each new operation. A finished task writes its message only when
     * accepts(token) holds, while the prefsVersion bump and pointer sync happen either way.
     */
    private val importGeneration = OperationGeneration()
    private val recoveryGeneration = OperationGeneration()
    /**
     * The document picker result carries only a URI, so the kind chosen in pickAudio is held here
     * until the callback runs.
     */
    private var importKind = AudioImportKind.DICTATION
    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity is started. The URI is null when the user backs out of the picker, and
     * then nothing is imported.
     */
    private val audioPicker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) importAudio(importKind, uri)
    }

    /**
     * Stores the import kind first, because the picker callback reads it.
     */
    internal fun pickAudio(kind: AudioImportKind) {
        importKind = kind
        audioPicker.launch(arrayOf("audio/*"))
    }

    /**
     * The coordinator is built before setContent, so it exists before the screen's first
     * composition can report the safe-screen flag.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        reviewPrompt = ReviewPromptCoordinator(this, MainActivityReviewEnvironmentReference(this))
        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // The callback writes safeReviewScreenShown, which reviewEnvironment reports
                    // as safeScreen.
                    ZalnetroSettingsScreen { shown -> safeReviewScreenShown = shown }
                }
            }
        }
    }

    /**
     * The user may have enabled the keyboard or changed a permission in system settings while
     * away, so the bump makes every tab re-check system state on return.
     */
    override fun onResume() {
        super.onResume()
        prefsVersion++
        reviewPrompt.resume()
    }

    /**
     * Only triggers a re-read; microphoneGranted queries the permission directly, so the request
     * code and grant array are not inspected.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        prefsVersion++
    }

    /**
     * The coordinator is paused before the superclass call, while the activity still counts as
     * resumed.
     */
    override fun onPause() {
        reviewPrompt.pause()
        super.onPause()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Kept for reviewEnvironment, since resumed alone does not mean the window has input focus
        // (a system dialog may cover it).
        windowFocused = hasFocus
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        // Every touch or key event is forwarded, so the coordinator can tell that the user is
        // active.
        reviewPrompt.interaction()
    }

    /**
     * ExecutorService.shutdown accepts no new tasks but lets queued and running ones finish. Their
     * callbacks still go through runOnUiThread.
     */
    override fun onDestroy() {
        worker.shutdown()
        super.onDestroy()
    }

    /**
     * A snapshot of every condition the review prompt checks. keyboardVisible is false when the
     * root insets are null, as before the decor view is attached.
     */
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

    /**
     * The keyboard counts as enabled when any enabled input method belongs to this package. It
     * does not have to be the current one; that is keyboardSelected.
     */
    internal fun keyboardEnabled(): Boolean =
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).enabledInputMethodList.any { it.packageName == packageName }

    internal fun microphoneGranted(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    /**
     * DEFAULT_INPUT_METHOD holds a component id "package/class", or null when unset, which orEmpty
     * turns into no match. The trailing slash keeps "com.zalnetro.androidx/…" from matching
     * "com.zalnetro.android/".
     */
    internal fun keyboardSelected(): Boolean =
        Settings.Secure.getString(contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD).orEmpty().startsWith("$packageName/")

    /**
     * The request code 1 is not checked anywhere: onRequestPermissionsResult only bumps
     * prefsVersion.
     */
    internal fun requestMicrophone() = requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1)

    internal fun openKeyboardSettings() = startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))

    internal fun showKeyboardPicker() = (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).showInputMethodPicker()

    /** Writes settings and lets the tabs show them. */
    internal fun edit(block: SharedPreferences.Editor.() -> Unit) {
        // commit = true writes synchronously before the bump, so the recomposition that follows
        // reads the new values.
        prefs.edit(commit = true, action = block)
        prefsVersion++
    }

    internal fun setCloudConsent(accepted: Boolean) {
        if (accepted) CloudConsent.accept(prefs) else CloudConsent.revoke(prefs)
        prefsVersion++
    }

    /**
     * Signed in means only that a non-blank token is stored; the token is not checked against the
     * server.
     */
    internal fun signedIn(): Boolean = prefs.getString(ZalnetroPrefs.KEY_BACKEND_TOKEN, "").orEmpty().isNotBlank()

    /**
     * A missing status field in the health reply shows as "ok".
     */
    internal fun checkConnection() = runInBackground({ prefs.backendClient().health() }) { result ->
        accountMessage = result.fold({ "Connected: ${it.optString("status", "ok")}" }, ::failureMessage)
    }

    /**
     * The URL is read on the main thread before the task starts, so the whole flow uses one
     * backend address even if settings change meanwhile.
     */
    internal fun signIn(email: String, password: String) {
        val url = prefs.getString(ZalnetroPrefs.KEY_BACKEND_URL, ZalnetroPrefs.DEFAULT_BACKEND_URL).orEmpty()
        // Login uses a client without a token. Nothing is stored until login, device registration
        // and the entitlement check have all returned, so a failure at any step leaves the
        // previous account settings as they were.
        runInBackground({
            val token = BackendClient(url, appVersion = BuildConfig.VERSION_NAME).login(email, password).getString("token")
            // The device identifier is created once and committed at once, so a retried sign-in
            // after a failed registration sends the same identifier. signOut does not remove it.
            val identifier = prefs.getString(ZalnetroPrefs.KEY_BACKEND_DEVICE_IDENTIFIER, null)
                ?: UUID.randomUUID().toString().also { prefs.edit(commit = true) { putString(ZalnetroPrefs.KEY_BACKEND_DEVICE_IDENTIFIER, it) } }
            // Consent is passed as a lambda, so it is read when the client calls it rather than
            // fixed when the client is built.
            val client = BackendClient(url, token, appVersion = BuildConfig.VERSION_NAME, cloudConsent = { CloudConsent.isAccepted(prefs) })
            val deviceId = client.registerDevice(Build.MODEL.orEmpty(), identifier).getString("device_id")
            // A missing or false "active" field gives NO_ACTIVE_ACCESS. Both outcomes count as
            // success and are stored the same way.
            val outcome = if (client.entitlement().optBoolean("active")) AccountSignInOutcome.REGISTERED else AccountSignInOutcome.NO_ACTIVE_ACCESS
            // The token, email, device id and enabled flag go in one commit, so they are stored
            // together.
            prefs.edit(commit = true) {
                putString(ZalnetroPrefs.KEY_BACKEND_TOKEN, token)
                putString(ZalnetroPrefs.KEY_BACKEND_EMAIL, email.trim())
                putString(ZalnetroPrefs.KEY_BACKEND_DEVICE_ID, deviceId)
                putBoolean(ZalnetroPrefs.KEY_BACKEND_ENABLED, true)
            }
            outcome
        }) { result ->
            accountSignInFeedback = result.fold({ it.message }, { it.signInFailureMessage(BuildConfig.PLAY_DISTRIBUTION) })
            // Bumped on failure as well, since the device identifier may have been stored even
            // when a later step failed.
            prefsVersion++
            if (result.isSuccess) syncSecureMode()
        }
    }

    internal fun refreshAccountStatus() = runInBackground({ prefs.backendClient().me() }) { result ->
        accountMessage = result.fold({ "Account status: ${it.optString("status")}" }, ::failureMessage)
    }

    /**
     * Clears the credentials and turns the backend off, but keeps the device identifier so the
     * next sign-in registers the same identifier.
     */
    internal fun signOut() = edit {
        remove(ZalnetroPrefs.KEY_BACKEND_TOKEN)
        remove(ZalnetroPrefs.KEY_BACKEND_EMAIL)
        remove(ZalnetroPrefs.KEY_BACKEND_DEVICE_ID)
        putBoolean(ZalnetroPrefs.KEY_BACKEND_ENABLED, false)
    }

    /**
     * The local sign-out runs only after the server confirms the deletion; on failure the
     * credentials stay and the message explains why.
     */
    internal fun deleteAccount() = runInBackground({ prefs.backendClient().deleteAccount() }) { result ->
        result.onSuccess { signOut() }
        accountMessage = result.fold({ "Account deleted." }, ::failureMessage)
    }

    /** Secure Mode is on when either this phone or the account turns it on. */
    internal fun syncSecureMode() {
        if (!signedIn()) return
        runInBackground({ prefs.backendClient().preferences().optBoolean(ZalnetroPrefs.KEY_SECURE_MODE, false) }) { result ->
            result.onSuccess { account ->
                edit { putBoolean(ZalnetroPrefs.KEY_SECURE_MODE, reconciledSecureMode(prefs.getBoolean(ZalnetroPrefs.KEY_SECURE_MODE, false), account)) }
            }.onFailure { accountMessage = failureMessage(it) }
        }
    }

    /**
     * The local value is written first and kept even if the account update fails; that failure
     * only shows in accountMessage.
     */
    internal fun setSecureMode(enabled: Boolean) {
        edit { putBoolean(ZalnetroPrefs.KEY_SECURE_MODE, enabled) }
        if (!signedIn()) return
        runInBackground({ prefs.backendClient().patchPreferences(JSONObject().put(ZalnetroPrefs.KEY_SECURE_MODE, enabled)) }) { result ->
            result.onFailure { accountMessage = failureMessage(it) }
        }
    }

    /**
     * The local flag is stored first. Signed out, nothing else happens.
     */
    internal fun setPersonalizationSync(enabled: Boolean) {
        edit { putBoolean(ZalnetroPrefs.KEY_PERSONALIZATION_SYNC, enabled) }
        if (!signedIn()) return
        // The current categories are read on the main thread before the task starts, so edits made
        // during the request are not sent.
        val categories = JSONObject().apply { PERSONALIZATION_KEYS.forEach { put(it, prefs.getString(it, "")) } }
        runInBackground({
            val client = prefs.backendClient()
            client.patchPersonalization(categories, enabled)
            // With sync on, the account's categories are fetched back after the patch. With sync
            // off, null is returned and nothing local is overwritten.
            if (enabled) client.personalization().optJSONObject("categories") else null
        }) { result ->
            result.onSuccess { remote ->
                remote?.let { edit { PERSONALIZATION_KEYS.filter(it::has).forEach { key -> putString(key, it.optString(key)) } } }
                accountMessage = if (enabled) "Personalization synced." else "Personalization sync is off."
            }.onFailure { accountMessage = failureMessage(it) }
        }
    }

    /**
     * Slot 2 maps to the second file; every other slot number, 1 or otherwise, maps to the first.
     */
    internal fun voiceSampleFile(slot: Int) =
        File(filesDir, if (slot == 2) ZalnetroPrefs.VOICE_PROFILE_FILE_2 else ZalnetroPrefs.VOICE_PROFILE_FILE)

    /**
     * Namespaced by account and slot, so a deletion owed for one account is not cleared or claimed
     * under another.
     */
    private fun voiceDeletionKey(slot: Int) = VoiceDeletion.stateKey(VoiceDeletion.accountKey(prefs), slot)

    /** Records a few seconds into the slot's file; with Voice Lock sync on, uploads it. */
    internal fun recordVoiceSample(slot: Int) {
        val recorder = MediaRecorder(this)
        // MediaRecorder needs this order: source, format, encoder, output file, prepare, start.
        // Any exception along the way is captured instead of thrown.
        val started = runCatching {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            recorder.setOutputFile(voiceSampleFile(slot).absolutePath)
            recorder.prepare()
            recorder.start()
        }
        // On a failed start the recorder is released at once and recordingSlot is never set, so
        // the UI never shows a recording.
        if (started.isFailure) {
            recorder.release()
            toolsMessage = failureMessage(started.exceptionOrNull()!!)
            return
        }
        recordingSlot = slot
        // Recording stops after VOICE_SAMPLE_MILLIS on the main thread.
        handler.postDelayed({
            // MediaRecorder.stop throws a RuntimeException when no valid audio was captured;
            // catching it lets release and the state reset still run.
            runCatching { recorder.stop() }
            recorder.release()
            recordingSlot = null
            toolsMessage = "Voice sample $slot recorded."
            prefsVersion++
            if (prefs.getBoolean(ZalnetroPrefs.KEY_VOICE_PROFILE_SYNC, false)) uploadVoiceSample(slot)
        }, VOICE_SAMPLE_MILLIS)
    }

    /**
     * Does not check signedIn itself. After a successful upload the slot becomes active, and it is
     * marked as owing a cloud deletion so deleteVoiceSample later removes it from the account.
     */
    internal fun uploadVoiceSample(slot: Int) = runInBackground({
        prefs.backendClient().uploadVoiceProfileSample(slot, voiceSampleFile(slot))
        prefs.edit(commit = true) {
            putInt(ZalnetroPrefs.KEY_VOICE_PROFILE_SLOT, slot)
            putBoolean(voiceDeletionKey(slot), true)
        }
    }) { result ->
        toolsMessage = result.fold({ "Voice sample $slot uploaded and active." }, ::failureMessage)
        prefsVersion++
    }

    /**
     * The local active slot always changes. The account is told only when signed in with sync on,
     * and that request's failure leaves the local choice in place.
     */
    internal fun activateVoiceSample(slot: Int) {
        edit { putInt(ZalnetroPrefs.KEY_VOICE_PROFILE_SLOT, slot) }
        if (!signedIn() || !prefs.getBoolean(ZalnetroPrefs.KEY_VOICE_PROFILE_SYNC, false)) return
        runInBackground({ prefs.backendClient().activateVoiceProfileSample(slot) }) { result ->
            toolsMessage = result.fold({ "Voice sample $slot is active." }, ::failureMessage)
        }
    }

    internal fun showAccountVoiceSamples() = runInBackground({ prefs.backendClient().voiceProfile() }) { result ->
        voiceProfileSummary = result.fold({ profile ->
            val samples = profile.optJSONArray("samples")
            // A missing samples array gives length 0, so the builder lambda and its !! never run;
            // with slots 1 and 2 the text reads "Account samples: 1, 2".
            val slots = List(samples?.length() ?: 0) { samples!!.getJSONObject(it).optInt("slot") }
            "Account samples: ${slots.joinToString().ifBlank { "none" }}; active: ${profile.opt("active_slot")}"
        }, ::failureMessage)
    }

    /** Whether this slot's copy in the account still has to be deleted. */
    internal fun cloudDeletionOwed(slot: Int): Boolean = prefs.getBoolean(voiceDeletionKey(slot), false)

    /**
     * Runs under VoiceDeletion.operationLock, so it cannot interleave with other code holding that
     * lock. The local file is deleted and the active slot cleared first. The owed flag is removed
     * only after the server delete returns, so a failed request leaves it owed for a later
     * attempt.
     */
    internal fun deleteVoiceSample(slot: Int) = runInBackground({
        synchronized(VoiceDeletion.operationLock) {
            voiceSampleFile(slot).delete()
            // The key's default of 0 never matches a real slot, so an unset active slot is left
            // alone.
            if (prefs.getInt(ZalnetroPrefs.KEY_VOICE_PROFILE_SLOT, 0) == slot) {
                prefs.edit(commit = true) { remove(ZalnetroPrefs.KEY_VOICE_PROFILE_SLOT) }
            }
            if (cloudDeletionOwed(slot)) {
                prefs.backendClient().deleteVoiceProfileSample(slot)
                prefs.edit(commit = true) { remove(voiceDeletionKey(slot)) }
            }
        }
    }) { result ->
        toolsMessage = result.fold({ "Voice sample $slot deleted." }, ::failureMessage)
        prefsVersion++
    }

    internal fun dismissAccountSignInFeedback() {
        accountSignInFeedback = null
    }

    /**
     * Settings are captured on the main thread when the file is picked, so the import keeps the
     * mode and options in effect at that moment.
     */
    internal fun importAudio(kind: AudioImportKind, uri: Uri) {
        val settings = SessionSettings.capture(prefs, kind.modeForImport(prefs))
        // The display name comes from the provider. Without one, the last path segment after any
        // '/' is used, and failing that "audio".
        val sourceName = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
            ?: uri.lastPathSegment?.substringAfterLast('/') ?: "audio"
        // Starting a new import supersedes the message of any earlier one still running; the
        // earlier one still completes and syncs the recovery pointer.
        val generation = importGeneration.begin()
        importMessage = "Importing $sourceName…"
        runInBackground({ importSession(kind, uri, sourceName, settings) }) { result ->
            RecoveryStore(filesDir).syncLegacyPointer(prefs)
            prefsVersion++
            if (importGeneration.accepts(generation)) importMessage = result.fold({ it }, ::failureMessage)
        }
    }

    /**
     * Builds a session directory and processes it in stages, writing the manifest after each stage
     * so RecoveryStore can offer Retry if the run stops. It returns the success text, or rethrows
     * after marking the manifest failed.
     */
    private fun importSession(kind: AudioImportKind, uri: Uri, sourceName: String, settings: SessionSettings): String {
        val createdAt = System.currentTimeMillis()
        // Named import-<millis>-<first 8 chars of a UUID>, so two imports started in the same
        // millisecond still get separate directories.
        val dir = File(filesDir, "imports/import-$createdAt-${UUID.randomUUID().toString().take(8)}").apply { mkdirs() }
        // A null claim means another owner holds the directory; checkNotNull throws an
        // IllegalStateException whose message failureMessage shows as is.
        val owner = checkNotNull(SessionOwners.claim(dir)) { "This import is already being processed." }
        // The extension follows the source name, lowercased, with m4a when there is no dot:
        // "Call.MP3" gives source-audio.mp3, and "memo" gives source-audio.m4a.
        val source = File(dir, "source-audio.${sourceName.substringAfterLast('.', "m4a").lowercase()}")
        val manifest = JSONObject()
            .put("status", "processing")
            .put("source_type", "audio_import")
            .put("mode", settings.mode.label)
            .put("source_file", source.absolutePath)
            .put("chunks", JSONArray())
        val persist = { writeManifest(dir, manifest) }
        try {
            settings.save(dir)
            // The manifest is on disk, as processing, before copying starts, so a session
            // interrupted mid-copy is already listed with its settings.
            persist()
            RecoverySafety.copyKeepingPartial(checkNotNull(contentResolver.openInputStream(uri)) { "Selected audio file could not be read." }, source)
            val chunks = AudioImportChunker.prepare(source, dir)
            // Chunks are recorded as pending before any upload, so a retry knows every chunk's
            // file even if the network call never returns.
            manifest.put("chunks", JSONArray(chunks.map { JSONObject().put("index", it.index).put("path", it.file.absolutePath).put("status", "pending") }))
            persist()
            val client = prefs.backendClient(settings.secure)
            val reference = voiceReference(prefs, settings.voiceFocus)
            val result = client.processAudio(chunks.map { it.file }, chunks.map { it.index }, settings, "audio_import", reference)
            // Throws if any chunk failed, so the output files below are written only when every
            // chunk succeeded.
            recordChunkResults(manifest, result, dir)
            val finalFile = File(dir, "final_output.txt")
            val rawFile = File(dir, "raw_transcript.txt")
            val outcomesFile = File(dir, "meeting_outcomes.md")
            // session.json is written last in the block; listAudioImportTranscripts lists only
            // directories that have it, so a session without it never appears in Recent.
            DurableCompletion().persist {
                SessionFiles.write(finalFile, result.finalOutput)
                SessionFiles.write(rawFile, result.rawTranscript)
                if (kind == AudioImportKind.MEETING) {
                    SessionFiles.write(outcomesFile, result.meetingOutcomesMarkdown())
                    SessionFiles.write(File(dir, "meeting_outcomes.json"), result.meetingOutcomesJson().toString(2))
                }
                SessionFiles.write(
                    File(dir, SESSION_RECORD),
                    JSONObject()
                        .put("id", dir.name)
                        .put("title", sourceName.substringBeforeLast('.'))
                        .put("import_type", kind.displayName)
                        .put("mode", settings.mode.label)
                        .put("created_at", createdAt)
                        .put("source_name", sourceName)
                        .put("final_output_path", finalFile.absolutePath)
                        .put("raw_transcript_path", rawFile.absolutePath)
                        .put("outcomes_path", if (kind == AudioImportKind.MEETING) outcomesFile.absolutePath else "")
                        .toString(),
                )
                true
            }
            // Marked complete only after the durable writes, so a crash between them leaves
            // processing rather than a false complete.
            manifest.put("status", "complete").put("final_output_path", finalFile.absolutePath).put("transcript_path", rawFile.absolutePath)
            persist()
            val summary = "${kind.displayName}: $sourceName (${settings.mode.label}, ${chunks.size} chunk(s))"
            prefs.edit(commit = true) {
                putString(ZalnetroPrefs.KEY_LATEST_IMPORT_OUTPUT_PATH, finalFile.absolutePath)
                putString(ZalnetroPrefs.KEY_LATEST_IMPORT_SUMMARY, summary)
            }
            // Blank parts are dropped, so an import with no warning and no diarization note has
            // only the saved line and the timing summary.
            return listOf(
                "Saved $summary.",
                result.warning,
                DiarizationUtils.warning(result.finalOutput, settings.mode).orEmpty(),
                result.timingSummary(),
            ).filter { it.isNotBlank() }.joinToString("\n")
        } catch (error: Exception) {
            // The inner persist is wrapped so that a failure to write the failed manifest cannot
            // replace the original error, which is rethrown.
            manifest.put("status", "failed").put("error", failureMessage(error))
            runCatching { persist() }
            throw error
        } finally {
            // Runs on success and failure alike, so the directory can be claimed again by a retry.
            SessionOwners.release(dir, owner)
        }
    }

    /** Keeps each chunk's transcript; a failed chunk fails the session with its message, for Retry. */
    private fun recordChunkResults(manifest: JSONObject, result: BackendClient.DictationProcessResult, dir: File) {
        // Results are matched to manifest chunks by index. A result whose index is not in the
        // manifest is skipped, and a manifest without a chunks array is left as is.
        val chunks = manifest.optJSONArray("chunks") ?: return
        result.chunkResults.forEach { chunkResult ->
            val chunk = (0 until chunks.length()).map(chunks::getJSONObject).firstOrNull { it.optInt("index") == chunkResult.chunkIndex } ?: return@forEach
            if (chunkResult.success) {
                // Saving each successful chunk's transcript lets retrySession skip that chunk
                // later, since it retries only chunks without transcript_path.
                val target = RecoveryStore.createRetryTranscriptTarget(dir, chunkResult.chunkIndex)
                SessionFiles.write(target, chunkResult.transcript)
                chunk.put("status", "complete").put("transcript_path", target.absolutePath)
            } else {
                chunk.put("status", "failed").put("error", chunkResult.error).put("retryable", chunkResult.retryable)
            }
        }
        // Every chunk's status is recorded before throwing, so the failed manifest shows each
        // result. The message is the first failure's non-blank error, else a list such as "Chunks
        // 2, 4 failed.".
        if (result.failedChunks.isNotEmpty()) {
            throw IOException(
                result.chunkResults.firstOrNull { !it.success }?.error?.ifBlank { null }
                    ?: "Chunks ${result.failedChunks.joinToString()} failed.",
            )
        }
    }

    /** One chunk [1] goes as a single request, any other set through the chunked path. */
    private fun BackendClient.processAudio(files: List<File>, indexes: List<Int>, settings: SessionSettings, sourceType: String, reference: File?) =
        if (RecoverySafety.canUseSingleRequest(indexes)) {
            // files.single() requires exactly one file, so this branch depends on
            // canUseSingleRequest admitting only single-chunk index lists.
            processDictation(files.single(), settings.context, settings.mode, sourceType, settings.voiceFocus, reference)
        } else {
            processDictationChunks(files, settings.context, settings.mode, sourceType, settings.voiceFocus, reference, indexes)
        }

    /**
     * Any session whose session.json or final output is missing or malformed is dropped silently
     * by runCatching and getOrNull.
     */
    internal fun listAudioImportTranscripts(): List<AudioImportTranscriptEntry> =
        File(filesDir, "imports").listFiles().orEmpty().mapNotNull { dir ->
            runCatching {
                val record = JSONObject(File(dir, SESSION_RECORD).readText())
                val finalOutput = File(record.getString("final_output_path")).readText()
                AudioImportTranscriptEntry(
                    id = record.getString("id"),
                    title = record.getString("title"),
                    importType = record.getString("import_type"),
                    mode = record.getString("mode"),
                    createdAtMillis = record.getLong("created_at"),
                    sourceName = record.getString("source_name"),
                    finalOutputPath = record.getString("final_output_path"),
                    rawTranscriptPath = record.getString("raw_transcript_path"),
                    outcomesPath = record.optString("outcomes_path"),
                    sessionPath = dir.absolutePath,
                    preview = finalOutput.take(PREVIEW_CHARS),
                    characterCount = finalOutput.length,
                )
            }.getOrNull()
        }.sortedWith(MainActivityListAudioImportTranscriptsComparator())

    /**
     * FileProvider.getUriForFile throws when the authority is not a configured provider, or when
     * the file lies outside its paths. The read grant lets the receiving app open the URI.
     */
    internal fun shareTranscript(entry: AudioImportTranscriptEntry) {
        val uri = FileProvider.getUriForFile(this, "$packageName.files", File(entry.finalOutputPath))
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // A failure to start the chooser is ignored.
        runCatching { startActivity(Intent.createChooser(send, entry.title)) }
    }

    internal fun copyText(text: String) {
        getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("Zalnetro", text))
    }

    internal fun deleteRecovery(session: RecoverySession) {
        val store = RecoveryStore(filesDir)
        // A false result from delete is shown as the recording being in use.
        recoveryMessage = if (store.delete(session)) "Recovery session deleted." else "This recording is in use; try again."
        store.syncLegacyPointer(prefs)
        prefsVersion++
    }

    /**
     * The directory is claimed inside the background task and released in its finally block, so a
     * failed retry frees it for the next attempt.
     */
    internal fun retryPendingRecovery(session: RecoverySession) {
        val generation = recoveryGeneration.begin()
        recoveryMessage = "Retrying ${session.summary}…"
        runInBackground({
            val owner = checkNotNull(SessionOwners.claim(session.directory)) { "This recording is already being processed." }
            try {
                retrySession(session)
            } finally {
                SessionOwners.release(session.directory, owner)
            }
        }) { result ->
            RecoveryStore(filesDir).syncLegacyPointer(prefs)
            prefsVersion++
            if (recoveryGeneration.accepts(generation)) {
                recoveryMessage = result.fold({ "Retry saved to Recent." }, ::failureMessage)
            }
        }
    }

    /**
     * Picks one of three paths by what the manifest records, then saves the text to Recent and
     * marks the session complete. Any failure marks it failed with a message and rethrows.
     */
    private fun retrySession(session: RecoverySession) {
        val dir = session.directory
        val manifest = checkNotNull(RecoveryStore(filesDir).retryManifest(session)) { "Recovery session is no longer available." }
        // Settings saved with the session win. Without them, the current preferences are used with
        // the mode matched by label, or the default mode when no label matches.
        val settings = SessionSettings.load(dir) ?: SessionSettings.capture(
            prefs,
            ZalnetroMode.all.firstOrNull { it.label == session.modeLabel } ?: ZalnetroMode.defaultMode,
        )
        val chunkArray = manifest.getJSONArray("chunks")
        val chunks = List(chunkArray.length(), chunkArray::getJSONObject).sortedWith(MainActivityRetryPendingRecoveryComparator1())
        val client = prefs.backendClient(settings.secure)
        val reference = voiceReference(prefs, settings.voiceFocus)
        val sourceType = manifest.optString("source_type", session.sourceType)
        val persist = { writeManifest(dir, manifest) }
        // The old error is cleared before work starts, so it does not linger beside the processing
        // status.
        manifest.put("status", "processing").remove("error")
        persist()
        try {
            val text = when {
                // No chunks: only a partial transcript was kept, and that text is rewritten.
                chunks.isEmpty() -> client.rewrite(checkNotNull(session.partialTranscript) { "Nothing to retry." }.readText(), settings.mode, settings.context)
                // No chunk has a transcript yet, so the whole set is sent again exactly as an
                // import would send it.
                chunks.none { it.has("transcript_path") } -> {
                    val result = client.processAudio(chunks.map { File(it.getString("path")) }, chunks.map { it.getInt("index") }, settings, sourceType, reference)
                    recordChunkResults(manifest, result, dir)
                    result.finalOutput
                }
                else -> {
                    chunks.filterNot { it.has("transcript_path") }.forEach { chunk ->
                        val transcript = client.transcribe(File(chunk.getString("path")), settings.context, settings.mode, sourceType, settings.voiceFocus, reference)
                        val target = RecoveryStore.createRetryTranscriptTarget(dir, chunk.getInt("index"))
                        SessionFiles.write(target, transcript)
                        // Each chunk is persisted as soon as it is transcribed. If a later chunk
                        // fails, the next retry stays in this branch and transcribes only the
                        // chunks still missing.
                        chunk.put("status", "complete").put("transcript_path", target.absolutePath).remove("error")
                        persist()
                    }
                    // Chunks are re-sorted before joining, and each transcript is trimmed and
                    // joined with newlines before one rewrite call.
                    val joined = chunks.sortedWith(MainActivityRetryPendingRecoveryComparator2())
                        .joinToString("\n") { File(it.getString("transcript_path")).readText().trim() }
                    client.rewrite(joined, settings.mode, settings.context)
                }
            }
            // Recent receives the text before the manifest says complete, so a crash in between
            // leaves the session retryable instead of losing the result.
            DurableCompletion().persist { prefs.addRecentText(text) }
            manifest.put("status", "complete")
            persist()
        } catch (error: Exception) {
            manifest.put("status", "failed").put("error", failureMessage(error))
            runCatching { persist() }
            throw error
        }
    }

    private companion object {
        const val SESSION_RECORD = "session.json"
        const val PREVIEW_CHARS = 160
        /**
         * Fixed voice sample length: 6,000 ms, that is six seconds.
         */
        const val VOICE_SAMPLE_MILLIS = 6_000L
        val PERSONALIZATION_KEYS = listOf(
            ZalnetroPrefs.KEY_STYLE_PROFILE,
            ZalnetroPrefs.KEY_VOCABULARY,
            ZalnetroPrefs.KEY_CORRECTIONS,
            ZalnetroPrefs.KEY_SNIPPETS,
        )
    }

    /** Runs work off the main thread, keeping the activity busy until its result is delivered. */
    internal fun <T> runInBackground(work: () -> T, onResult: (Result<T>) -> Unit) {
        // The count goes up on the calling thread before the task is queued, so busy is already
        // true when this returns.
        busy = busyOperations.incrementAndGet() > 0
        worker.execute {
            // runCatching catches any Throwable from the work, so a failure reaches onResult as
            // Result.failure instead of killing the pool thread.
            val result = runCatching(work)
            runOnUiThread {
                // Decremented before onResult, so the callback sees busy reflecting only the other
                // operations still running.
                busy = busyOperations.decrementAndGet() > 0
                onResult(result)
            }
        }
    }

    internal fun editingChanged(focused: Boolean) {
        editing = focused
    }

    internal fun dialogChanged(showing: Boolean) {
        // Not clamped: an unmatched false drives the count below zero, and a negative count
        // reports no dialog.
        dialogsShowing += if (showing) 1 else -1
    }

    internal fun sendFeedback() {
        // The link opens only when the same environment check allows a manual link, and nothing
        // happens otherwise.
        if (reviewEnvironment().safeForManualLink) ReviewSupportLinks.open(this, ReviewSupportLinks.FEEDBACK)
    }

    internal fun rateZalnetro() {
        if (!reviewEnvironment().safeForManualLink) return
        ReviewSupportLinks.open(this, ReviewSupportLinks.PLAY_LISTING)
        // The attempt is recorded with the current time and version code after the listing has
        // been opened.
        ReviewEngagementStore(this).recordManualAttempt(System.currentTimeMillis(), BuildConfig.VERSION_CODE)
    }
}

/** The client for the signed-in account, built from the stored settings. */
internal fun SharedPreferences.backendClient(secure: Boolean = getBoolean(ZalnetroPrefs.KEY_SECURE_MODE, false)) = BackendClient(
    getString(ZalnetroPrefs.KEY_BACKEND_URL, ZalnetroPrefs.DEFAULT_BACKEND_URL).orEmpty(),
    getString(ZalnetroPrefs.KEY_BACKEND_TOKEN, "").orEmpty(),
    getString(ZalnetroPrefs.KEY_BACKEND_DEVICE_ID, "").orEmpty(),
    BuildConfig.VERSION_NAME,
    secure,
) { CloudConsent.isAccepted(this) }

/** The active voice sample, sent as the voice reference when Voice Focus is on. */
internal fun Context.voiceReference(prefs: SharedPreferences, voiceFocus: Boolean): File? =
    File(filesDir, if (prefs.getInt(ZalnetroPrefs.KEY_VOICE_PROFILE_SLOT, 1) == 2) ZalnetroPrefs.VOICE_PROFILE_FILE_2 else ZalnetroPrefs.VOICE_PROFILE_FILE)
        .takeIf { voiceFocus && it.isFile }

/** Writes a session's manifest.json, stamped with the time, as RecoveryStore reads it. */
internal fun writeManifest(directory: File, manifest: JSONObject) =
    SessionFiles.write(File(directory, "manifest.json"), manifest.put("updated_at", System.currentTimeMillis()).toString())

/** Recent keeps the newest dictation first; commit() tells whether it was stored. */
internal fun SharedPreferences.addRecentText(text: String): Boolean {
    // The new text goes first and blank entries are dropped. With "b", "a" stored (newest first),
    // adding "c" gives c, b, a.
    val recent = listOf(text) + getString(ZalnetroPrefs.KEY_RECENT_TEXTS, "").orEmpty()
        .split(ZalnetroPrefs.RECENT_SEPARATOR).filter { it.isNotBlank() }
    // take(RECENT_LIMIT) keeps the newest twenty and drops the oldest; the Boolean from commit is
    // the function's result.
    return edit().putString(ZalnetroPrefs.KEY_RECENT_TEXTS, recent.take(RECENT_LIMIT).joinToString(ZalnetroPrefs.RECENT_SEPARATOR)).commit()
}

private const val RECENT_LIMIT = 20

/** The code's own message for a failure; consent and deletion checks already carry theirs. */
internal fun failureMessage(error: Throwable): String =
    (error as? IllegalStateException)?.message ?: error.toZalnetroFailure()?.userMessage.orEmpty()

@Composable
internal fun MainActivity.ZalnetroSettingsScreen(onSafeReviewScreenChanged: (Boolean) -> Unit) {
    // rememberSaveable keeps the selected tab across configuration changes. The enum value is
    // saveable because enums are Serializable.
    var selected by rememberSaveable { mutableStateOf(AndroidRootTab.SETUP) }
    // Keyed on Unit, the effect runs once when the screen enters composition and reports it as
    // safe for review.
    DisposableEffect(Unit) {
        onSafeReviewScreenChanged(true)
        MainActivityZalnetroSettingsScreenDisposable(onSafeReviewScreenChanged)
    }
    Column(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
        // The tab row's selected index uses the enum ordinal, so the tab order is the order of
        // AndroidRootTab.entries.
        ScrollableTabRow(selectedTabIndex = selected.ordinal) {
            AndroidRootTab.entries.forEach { tab ->
                Tab(selected = tab == selected, onClick = { selected = tab }, text = { Text(tab.label) })
            }
        }
        // One scroll container holds the selected tab's content; only that tab is composed, and
        // switching tabs recomposes from the when below.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            Text(selected.description, style = MaterialTheme.typography.titleMedium)
            when (selected) {
                AndroidRootTab.SETUP -> SetupTab()
                AndroidRootTab.ACCOUNT -> AccountTab()
                AndroidRootTab.DICTATE -> DictateTab()
                AndroidRootTab.TOOLS -> ToolsTab()
                AndroidRootTab.RECENT -> RecentTab()
            }
        }
    }
}
