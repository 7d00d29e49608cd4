/*
 * Provides an input method with two panels: a microphone panel for dictation and a panel of typing
 * keys, with a top bar for the mode, a status line and a switch between the panels. Tapping the
 * mic starts a recording into its own recovery directory, whose manifest moves from "recording" to
 * "processing" and then to "complete" or "failed". Transcription runs on one worker thread, and
 * the result is posted back to the main thread, where deliver drops results whose generation is
 * out of date, types the text and saves it to Recent. Key taps go through onKey into
 * KeyboardEditing and KeyboardControls, and render then rebuilds the key rows from the controls'
 * state. The service shares its preferences with the settings screens, which write the modes, side
 * and opening-screen keys it reads.
 */
package com.zalnetro.android.ime

import android.annotation.SuppressLint
import android.graphics.Color
import android.inputmethodservice.InputMethodService
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.edit
import com.zalnetro.android.BuildConfig
import com.zalnetro.android.R
import com.zalnetro.android.addRecentText
import com.zalnetro.android.backendClient
import com.zalnetro.android.core.CloudConsent
import com.zalnetro.android.core.DiarizationUtils
import com.zalnetro.android.core.DurableCompletion
import com.zalnetro.android.core.KeyboardOpeningScreen
import com.zalnetro.android.core.KeyboardPotatoSide
import com.zalnetro.android.core.OpenAiClient
import com.zalnetro.android.core.OperationGeneration
import com.zalnetro.android.core.RecoverySafety
import com.zalnetro.android.core.RecoveryStore
import com.zalnetro.android.core.ReviewCompletionReceipt
import com.zalnetro.android.core.ReviewCompletionSource
import com.zalnetro.android.core.ReviewEngagementStore
import com.zalnetro.android.core.SessionOwners
import com.zalnetro.android.core.SessionSettings
import com.zalnetro.android.core.ZalnetroMode
import com.zalnetro.android.core.ZalnetroPrefs
import com.zalnetro.android.failureMessage
import com.zalnetro.android.voiceReference
import com.zalnetro.android.writeManifest
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Zalnetro keyboard: dictation controls (the mic, the mode, a status line) and typing keys.
 * A recording is kept as a Recovery session until its result is saved to Recent.
 */
class ZalnetroInputMethodService : InputMethodService() {
    /**
     * Holds one dictation session: its directory, the claim token SessionOwners returned for it,
     * the audio file, the settings captured at start, and the manifest that is changed in place
     * and then written again by persist.
     */
    private class Recording(val directory: File, val owner: Any, val audio: File, val settings: SessionSettings, val manifest: JSONObject)

    /**
     * Lazy, so the preferences are looked up only once the service has a context to look them up
     * from.
     */
    private val prefs by lazy { getSharedPreferences(ZalnetroPrefs.NAME, MODE_PRIVATE) }
    private val controls = KeyboardControls()
    /**
     * Two space taps count as rapid when they are at most 300 ms apart, according to the tracker.
     */
    private val spaceTracker = SpaceTapTracker(DOUBLE_SPACE_MILLIS)
    /**
     * The meter, delete repeat and finished transcriptions all run through this main-thread
     * handler, so the views and the recording fields are changed only on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single thread runs transcriptions one at a time, in the order they were submitted.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Each begin() starts a new generation, and deliver applies a result only if accepts() still
     * allows its token.
     */
    private val generation = OperationGeneration()
    private var enterKey = EnterKey("enter")
    private var typingVisible = false
    /**
     * Keeps the last opening-screen preference seen, so a change made in settings can be detected
     * when the next editor starts.
     */
    private var openingPreference: String? = null
    /**
     * Not null only while a MediaRecorder is live; the meter stops polling as soon as this is
     * cleared.
     */
    private var recorder: MediaRecorder? = null
    /**
     * Not null while the mic is recording, and tapMic uses it to choose between start and finish.
     */
    private var recording: Recording? = null

    internal lateinit var inputView: LinearLayout
        private set
    private lateinit var micButton: VoiceReactiveMicButton
    private lateinit var modeButton: Button
    private lateinit var switchButton: Button
    private lateinit var statusLine: TextView
    private lateinit var dictationPanel: LinearLayout
    private lateinit var keysPanel: LinearLayout

    /**
     * Polls the recorder every 100 ms and stops itself once recorder is null. If reading
     * maxAmplitude throws, the amplitude is shown as 0.
     */
    private val meter = object : Runnable {
        override fun run() {
            val active = recorder ?: return
            micButton.showAmplitude(runCatching { active.maxAmplitude }.getOrDefault(0))
            handler.postDelayed(this, METER_MILLIS)
        }
    }

    /**
     * The first delete happens as soon as the long press posts this runnable, and then one follows
     * every 60 ms until controls turns repeatingDelete off.
     */
    private val deleteRepeat = object : Runnable {
        override fun run() {
            if (!controls.repeatingDelete) return
            currentInputConnection?.let { KeyboardEditing.delete(KeyboardEditorConnection(it)) }
            handler.postDelayed(this, DELETE_REPEAT_MILLIS)
        }
    }

    /**
     * Builds the top bar (mode, status, switch), the dictation panel and the keys panel. The
     * panels' contents, their visibility and every label are then set by render.
     */
    override fun onCreateInputView(): View {
        inputView = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.rgb(0x20, 0x24, 0x2B))
        }
        modeButton = Button(this).apply { setOnClickListener { cycleMode() } }
        statusLine = TextView(this).apply {
            setTextColor(Color.WHITE)
            setPadding(12, 0, 12, 0)
        }
        switchButton = Button(this).apply {
            setOnClickListener {
                // Only swaps the two panels; the typing state kept in controls is left unchanged.
                typingVisible = !typingVisible
                render()
            }
        }
        inputView.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(modeButton)
            // The status line takes up the width left over between the two buttons.
            addView(statusLine, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(switchButton)
        })
        micButton = VoiceReactiveMicButton(this).apply {
            setImageResource(R.drawable.zalnetro_mic_idle)
            scaleType = ImageView.ScaleType.FIT_CENTER
            background = null
            contentDescription = "Dictate"
            tag = "mic"
            setOnClickListener { tapMic() }
        }
        dictationPanel = LinearLayout(this).apply { setPadding(16, 16, 16, 16) }
        keysPanel = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        inputView.addView(dictationPanel)
        inputView.addView(keysPanel)
        // render does nothing until inputView is assigned, so it is called here, after every view
        // exists.
        render()
        return inputView
    }

    override fun onStartInputView(info: EditorInfo, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        // The editor is identified as "package:fieldId", and startEditor reports whether it
        // differs from the previous one.
        val editorChanged = controls.startEditor(info.inputType, "${info.packageName}:${info.fieldId}", restarting)
        val preference = prefs.getString(ZalnetroPrefs.KEY_KEYBOARD_OPENING_SCREEN, null)
        // On the first start openingPreference is null, so an unset stored preference does not
        // count as a change.
        val preferenceChanged = preference != openingPreference
        openingPreference = preference
        typingVisible = controls.openingVisibility(
            restarting,
            editorChanged,
            preferenceChanged,
            KeyboardOpeningScreen.fromPreference(preference) == KeyboardOpeningScreen.TYPING,
            typingVisible,
        )
        // The Enter key is rebuilt for each editor from its input type, IME options and action,
        // since these differ between fields.
        enterKey = EnterKey.forEditor(info.inputType, info.imeOptions, info.actionId, info.actionLabel?.toString())
        // Reset so that a space tap in the previous field cannot pair with one in this field.
        spaceTracker.reset()
        // Caps are synced before render so the shift key label matches the new cursor position.
        syncCaps()
        render()
    }

    override fun onUpdateSelection(
        oldSelStart: Int,
        oldSelEnd: Int,
        newSelStart: Int,
        newSelEnd: Int,
        candidatesStart: Int,
        candidatesEnd: Int,
    ) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd)
        // Cursor moves reach the space tracker and the caps state, and then the keys are redrawn.
        spaceTracker.selection(newSelStart, newSelEnd)
        syncCaps()
        render()
    }

    override fun onFinishInputView(finishingInput: Boolean) {
        controls.hide()
        super.onFinishInputView(finishingInput)
    }

    override fun onDestroy() {
        worker.shutdown()
        super.onDestroy()
    }

    private fun syncCaps() {
        val info = currentInputEditorInfo ?: return
        // A non-zero caps mode from the editor turns caps on. Without a connection the value is 0,
        // and without editor info nothing changes.
        controls.syncCaps((currentInputConnection?.getCursorCapsMode(info.inputType) ?: 0) != 0)
    }

    /**
     * Built from the same favourite and default keys that the Tools tab writes.
     */
    private fun modes() = ZalnetroMode.keyboardModes(
        prefs.getString(ZalnetroPrefs.KEY_FAVORITE_MODES, ""),
        prefs.getString(ZalnetroPrefs.KEY_DEFAULT_MODE, ZalnetroMode.defaultMode.name),
    )

    private fun selectedMode(): ZalnetroMode = modes().let { modes ->
        ZalnetroMode.fromName(prefs.getString(ZalnetroPrefs.KEY_SELECTED_MODE, null))?.takeIf { it in modes } ?: modes.first()
    }

    private fun cycleMode() {
        val modes = modes()
        // Wraps around the list. With modes [A, B, C] and C selected, the index is (2 + 1) % 3 =
        // 0, so A is next. selectedMode always returns a member of the list, so indexOf is never
        // -1.
        val next = modes[(modes.indexOf(selectedMode()) + 1) % modes.size]
        prefs.edit { putString(ZalnetroPrefs.KEY_SELECTED_MODE, next.name) }
        render()
    }

    private fun setStatus(message: String) {
        // The message is stored as well as shown, so the app's Dictate tab can display the
        // keyboard's latest status.
        prefs.edit { putString(ZalnetroPrefs.KEY_LAST_KEYBOARD_STATUS, message) }
        render()
    }

    private fun render() {
        // setStatus and onStartInputView can run before onCreateInputView, and this check skips
        // drawing until the views exist.
        if (!::inputView.isInitialized) return
        val mode = selectedMode()
        modeButton.text = mode.label
        // Blank parts are dropped, so an empty status shows only the mode label; otherwise it
        // reads like "<mode> · Processing…".
        statusLine.text = listOf(mode.label, prefs.getString(ZalnetroPrefs.KEY_LAST_KEYBOARD_STATUS, "").orEmpty())
            .filter { it.isNotBlank() }.joinToString(" · ")
        switchButton.text = if (typingVisible) "Mic" else "Keys"
        dictationPanel.visibility = if (typingVisible) View.GONE else View.VISIBLE
        keysPanel.visibility = if (typingVisible) View.VISIBLE else View.GONE
        val left = KeyboardPotatoSide.fromPreference(prefs.getString(ZalnetroPrefs.KEY_KEYBOARD_POTATO_SIDE, null)) == KeyboardPotatoSide.LEFT
        dictationPanel.gravity = if (left) Gravity.START else Gravity.END
        // The mic is added only while it has no parent, because adding a view that already has a
        // parent throws.
        if (micButton.parent == null) dictationPanel.addView(micButton, LinearLayout.LayoutParams(dp(96), dp(96)))
        // All key rows are rebuilt on every render, so labels such as shift and the page keys
        // always match the current controls state.
        keysPanel.removeAllViews()
        controls.rows().forEach { row ->
            keysPanel.addView(LinearLayout(this).apply {
                // The row inset is split evenly between the left and right sides and turned into
                // pixels.
                setPadding(dp(row.inset / 2), 0, dp(row.inset / 2), 0)
                // Space has weight 4 and every other key weight 1, so in a row with space and four
                // other keys, space takes 4/8 of the width.
                row.keys.forEach { key -> addView(keyButton(key), LinearLayout.LayoutParams(0, dp(48), if (key == "space") 4f else 1f)) }
            })
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun keyButton(key: String): Button = Button(this).apply {
        tag = key
        isAllCaps = false
        setPadding(0, 0, 0, 0)
        text = when (key) {
            "shift" -> when (controls.letterCase) {
                LetterCase.LOWER -> "⇧"
                LetterCase.ONCE -> "⬆"
                LetterCase.LOCKED -> "⇪"
            }
            "back" -> "⌫"
            "enter" -> enterKey.label
            "symbols", "numbers" -> "?123"
            "more" -> "=\\<"
            "abc" -> "ABC"
            else -> controls.textFor(key)
        }
        setOnClickListener { onKey(key) }
        // A long press on back returns true, which consumes the press so no single click follows
        // it, and starts the repeat. The touch listener stops the repeat on release or cancel and
        // returns false so the button still handles the touch as usual.
        if (key == "back") {
            setOnLongClickListener {
                controls.startDeleteRepeat()
                handler.post(deleteRepeat)
                true
            }
            setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) controls.stopDeleteRepeat()
                false
            }
        }
    }

    private fun onKey(key: String) {
        // Without an input connection the tap is ignored, with no caps sync and no redraw.
        val connection = currentInputConnection ?: return
        val editor = KeyboardEditorConnection(connection)
        when (key) {
            "shift" -> controls.tapShift(SystemClock.uptimeMillis())
            "abc", "numbers", "symbols", "more" -> controls.changePage(key)
            "back" -> KeyboardEditing.delete(editor)
            "enter" -> KeyboardEditing.enter(editor, enterKey)
            "space" -> {
                // A tap counts as rapid based on its time, on whether text is selected, and on
                // prose mode, and KeyboardEditing uses that when inserting the space.
                val rapid = spaceTracker.tap(SystemClock.uptimeMillis(), !editor.selectedText().isNullOrEmpty(), controls.prose)
                KeyboardEditing.space(editor, rapid, controls.prose)
            }
            else -> {
                // Checked before commit, because committing replaces the selection.
                val replacing = !editor.selectedText().isNullOrEmpty()
                val accepted = editor.commit(controls.textFor(key))
                // Controls are told whether the editor accepted the text, and the space tracker
                // learns of the commit only when it was accepted.
                controls.committed(key, accepted)
                if (accepted) spaceTracker.textCommitted(replacing)
            }
        }
        // Caps and the key rows are refreshed after every handled key, since the key may have
        // moved the cursor or changed the page or case.
        syncCaps()
        render()
    }

    private fun tapMic() = if (recording != null) finishRecording() else startRecording()

    private fun startRecording() {
        // Settings are captured once, so changing preferences during recording or processing does
        // not affect this session.
        val settings = SessionSettings.capture(prefs, selectedMode())
        // Each session gets its own directory, named with the start time in milliseconds.
        val directory = File(filesDir, "recovery/dictation-${System.currentTimeMillis()}").apply { mkdirs() }
        // If the directory cannot be claimed, the method returns without recording and without
        // changing the status.
        val owner = SessionOwners.claim(directory) ?: return
        val audio = File(directory, "chunk-001.m4a")
        val manifest = JSONObject()
            .put("status", "recording")
            .put("source_type", "microphone")
            .put("mode", settings.mode.label)
            .put("chunks", JSONArray().put(JSONObject().put("index", 1).put("path", audio.absolutePath)))
        val active = Recording(directory, owner, audio, settings, manifest)
        // The settings and the manifest are written before the recorder starts, so the session
        // already exists on disk if starting the recorder fails.
        val started = runCatching {
            settings.save(directory)
            persist(active)
            recorder = MediaRecorder(this).apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(audio.absolutePath)
                prepare()
                start()
            }
        }
        // On failure the recorder and the claim are released, the session is marked failed, and
        // the return leaves startRecording before any recording state is set.
        started.onFailure { error ->
            recorder?.release()
            recorder = null
            SessionOwners.release(directory, owner)
            fail(active, IOException("mic error", error))
            return
        }
        // recording is set only after the recorder has started, so a failed start leaves tapMic
        // ready to start again.
        recording = active
        // A result still processing for an earlier recording is no longer typed; its audio stays in Recovery.
        generation.begin()
        micButton.resetMeter()
        micButton.setImageResource(R.drawable.zalnetro_mic_recording)
        handler.post(meter)
        setStatus("Recording… tap again to finish.")
    }

    private fun finishRecording() {
        val active = recording ?: return
        // The fields are cleared first, so the meter stops polling and the next tap starts a new
        // recording.
        val capture = recorder
        recording = null
        recorder = null
        handler.removeCallbacks(meter)
        // Stopping, the "processing" write and the release of the claim are passed as three
        // separate steps. The stop step releases the recorder even if stop() throws.
        RecoverySafety.finishCapture(
            stop = { capture?.run { try { stop() } finally { release() } } },
            persist = { persist(active.apply { manifest.put("status", "processing") }) },
            releaseOwner = { SessionOwners.release(active.directory, active.owner) },
        )
        micButton.resetMeter()
        micButton.setImageResource(R.drawable.zalnetro_mic_processing)
        micButton.showProcessing()
        setStatus("Processing…")
        // This token identifies the result, and the worker's result is delivered only while no
        // later begin() has replaced it.
        val operation = generation.begin()
        worker.execute {
            // The directory is claimed again while transcribing. If the claim fails, transcription
            // still goes ahead without it.
            val owner = SessionOwners.claim(active.directory)
            val result = runCatching { transcribe(active) }
            owner?.let { SessionOwners.release(active.directory, it) }
            handler.post { deliver(operation, active, result) }
        }
    }

    /** The final text and any warning for it. */
    private fun transcribe(active: Recording): Pair<String, String> {
        val settings = active.settings
        val apiKey = prefs.getString(ZalnetroPrefs.KEY_OPENAI_API_KEY, "").orEmpty().ifBlank { BuildConfig.OPENAI_API_KEY }
        if (BuildConfig.DIRECT_OPENAI_ENABLED && apiKey.isNotBlank()) {
            val openAi = OpenAiClient(apiKey, { CloudConsent.isAccepted(prefs) })
            val transcript = if (settings.mode.usesDiarization) {
                openAi.transcribeDiarized(active.audio, settings.context)
            } else {
                openAi.transcribe(active.audio, settings.context)
            }
            return openAi.formatTranscript(transcript, settings.mode, settings.context) to ""
        }
        val result = prefs.backendClient(settings.secure).processDictation(
            active.audio,
            settings.context,
            settings.mode,
            "microphone",
            settings.voiceFocus,
            voiceReference(prefs, settings.voiceFocus),
        )
        return result.finalOutput to result.warning
    }

    private fun deliver(operation: Long, active: Recording, result: Result<Pair<String, String>>) {
        // A result from an older operation is dropped without touching the manifest, the views or
        // Recent.
        if (!generation.accepts(operation)) return
        micButton.resetMeter()
        result.onSuccess { (text, warning) ->
            currentInputConnection?.let { KeyboardEditorConnection(it).commit(text) }
            val saved = runCatching { DurableCompletion().persist { prefs.addRecentText(text) } }
            // The return leaves deliver as well, so a failed save does not mark the session
            // complete.
            saved.onFailure { return fail(active, it) }
            persist(active.apply { manifest.put("status", "complete") })
            ReviewEngagementStore(this).recordCompletion(
                ReviewCompletionReceipt(ReviewCompletionSource.LIVE_DICTATION),
                success = true,
                nonempty = text.isNotBlank(),
            )
            RecoveryStore(filesDir).syncLegacyPointer(prefs)
            micButton.setImageResource(R.drawable.zalnetro_mic_idle)
            // For example, 42 characters with no warnings give the status "Inserted 42
            // characters."; any warnings follow it, separated by spaces.
            setStatus(
                listOf("Inserted ${text.length} characters.", warning, DiarizationUtils.warning(text, active.settings.mode).orEmpty())
                    .filter { it.isNotBlank() }.joinToString(" "),
            )
        }.onFailure { fail(active, it) }
    }

    private fun fail(active: Recording, error: Throwable) {
        val message = failureMessage(error)
        // A failing manifest write is ignored, so the error icon and message still appear.
        runCatching { persist(active.apply { manifest.put("status", "failed").put("error", message) }) }
        RecoveryStore(filesDir).syncLegacyPointer(prefs)
        micButton.setImageResource(R.drawable.zalnetro_mic_error)
        setStatus(message)
    }

    private fun persist(active: Recording) = writeManifest(active.directory, active.manifest)

    /**
     * Turns dp into pixels using the display density. For example, 96 dp at density 2.75 gives 264
     * px, with the fraction dropped.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private companion object {
        const val DOUBLE_SPACE_MILLIS = 300L
        const val METER_MILLIS = 100L
        const val DELETE_REPEAT_MILLIS = 60L
    }
}
