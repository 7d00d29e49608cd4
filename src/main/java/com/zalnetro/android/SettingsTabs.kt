/*
 * Builds the app's settings tabs as Compose extensions on MainActivity: setup, account, dictation
 * help, tools and recent dictations. Each tab reads prefsVersion first and then reads its values
 * straight from prefs on every composition, so what it shows follows the stored settings. Changes
 * go back through prefs.edit(), the activity's edit helper, or activity methods such as
 * setCloudConsent, signIn and setSecureMode. Small shared helpers draw section titles, switches,
 * radio groups and persisted text fields. Focused text fields and open dialogs are reported to the
 * activity through editingChanged and dialogChanged. Several keys written here are read by the
 * keyboard service, such as the favourite and default modes, the microphone side and the opening
 * screen.
 */
package com.zalnetro.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.zalnetro.android.core.CloudConsent
import com.zalnetro.android.core.KeyboardOpeningScreen
import com.zalnetro.android.core.KeyboardPotatoSide
import com.zalnetro.android.core.RecoveryStore
import com.zalnetro.android.core.ZalnetroMode
import com.zalnetro.android.core.ZalnetroPrefs
import java.io.File
import java.text.DateFormat
import java.util.Date

/**
 * Every section, including the first on a tab, starts with a padded divider, so sections stay
 * apart without extra spacing at the call sites.
 */
@Composable
private fun SectionTitle(text: String) {
    HorizontalDivider(modifier = Modifier.padding(top = 16.dp, bottom = 8.dp))
    Text(text, style = MaterialTheme.typography.titleSmall)
}

/**
 * A controlled switch: it shows the checked value it is given, and it moves only if onChange
 * stores the new value and the caller recomposes with it. The label takes the remaining width,
 * which pushes the switch to the end of the row, and it also serves as the switch's accessibility
 * description.
 */
@Composable
private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange, modifier = Modifier.semantics { contentDescription = label })
    }
}

/**
 * A controlled radio group with all options on one row and no wrapping. An option is marked when
 * it equals selected, so onSelect must store the choice for the mark to move.
 */
@Composable
private fun <T> Choice(label: String, options: List<T>, selected: T, name: (T) -> String, onSelect: (T) -> Unit) {
    Text(label)
    Row(verticalAlignment = Alignment.CenterVertically) {
        options.forEach { option ->
            RadioButton(selected = option == selected, onClick = { onSelect(option) })
            Text(name(option), modifier = Modifier.padding(end = 12.dp))
        }
    }
}

/** A text field kept in the settings under key; text fields mark the activity as editing. */
@Composable
private fun MainActivity.SettingField(label: String, key: String, default: String = "", singleLine: Boolean = true) {
    // Keying remember on prefsVersion reloads the text from prefs whenever that value changes,
    // which replaces what was typed with the stored value. Each keystroke is written at once with
    // apply(), so the field and the stored setting stay equal while the user types.
    var text by remember(key, prefsVersion) { mutableStateOf(prefs.getString(key, default).orEmpty()) }
    // onFocusChanged fires when focus is gained and again when it is lost, so editingChanged
    // receives true and then false.
    OutlinedTextField(
        value = text,
        onValueChange = {
            text = it
            prefs.edit().putString(key, it).apply()
        },
        label = { Text(label) },
        singleLine = singleLine,
        modifier = Modifier.fillMaxWidth().onFocusChanged { editingChanged(it.isFocused) },
    )
}

/**
 * DisposableEffect(Unit) runs once when the dialog enters composition and disposes when it leaves.
 * The activity is therefore told true while the wrapped content is shown and false once the caller
 * stops composing it, for example when a flag such as confirmDelete turns false.
 */
@Composable
private fun MainActivity.TrackedDialog(content: @Composable () -> Unit) {
    DisposableEffect(Unit) {
        dialogChanged(true)
        onDispose { dialogChanged(false) }
    }
    content()
}

@Composable
internal fun MainActivity.SetupTab() {
    // Reading prefsVersion ties the tab to that value, so any change to it runs the tab again and
    // the prefs reads below are repeated.
    prefsVersion
    // Consent is read again on each composition, so the status line below follows whatever
    // setCloudConsent stores.
    val consent = CloudConsent.isAccepted(prefs)
    SectionTitle("Cloud processing")
    Text(CloudConsent.DISCLOSURE, style = MaterialTheme.typography.bodySmall)
    Text(if (consent) "Cloud processing is accepted." else "Cloud processing is not accepted.")
    Row {
        Button(onClick = { setCloudConsent(true) }, modifier = Modifier.padding(end = 8.dp)) { Text("Accept") }
        OutlinedButton(onClick = { setCloudConsent(false) }) { Text("Decline") }
    }
    SectionTitle("Keyboard")
    Text(
        when {
            keyboardSelected() -> "The Zalnetro keyboard is enabled and selected."
            keyboardEnabled() -> "The Zalnetro keyboard is enabled but not selected."
            else -> "The Zalnetro keyboard is not enabled."
        },
    )
    Row {
        OutlinedButton(onClick = ::openKeyboardSettings, modifier = Modifier.padding(end = 8.dp)) { Text("Enable keyboard") }
        OutlinedButton(onClick = ::showKeyboardPicker) { Text("Choose keyboard") }
    }
    SectionTitle("Microphone")
    Text(if (microphoneGranted()) "Microphone access is granted." else "Microphone access is needed for dictation.")
    // The request button appears only while permission is missing; once microphoneGranted() turns
    // true on a later composition, the button goes away.
    if (!microphoneGranted()) OutlinedButton(onClick = ::requestMicrophone) { Text("Allow microphone") }
    SectionTitle("Review and support")
    ReviewSupportSection(onSendFeedback = ::sendFeedback, onRateZalnetro = ::rateZalnetro)
}

@Composable
internal fun MainActivity.AccountTab() {
    prefsVersion
    // rememberSaveable has no keys, so the email is taken from prefs once and then kept across
    // configuration changes. Later changes to the stored email do not refresh this field.
    var email by rememberSaveable { mutableStateOf(prefs.getString(ZalnetroPrefs.KEY_BACKEND_EMAIL, "").orEmpty()) }
    // The password stays in saveable UI state only; this tab passes it to signIn and never writes
    // it to prefs.
    var password by rememberSaveable { mutableStateOf("") }
    var passwordVisible by rememberSaveable { mutableStateOf(false) }
    // This flag drives the delete confirmation dialog at the end of the tab.
    var confirmDelete by rememberSaveable { mutableStateOf(false) }
    SectionTitle("Backend")
    SettingField("Backend URL", ZalnetroPrefs.KEY_BACKEND_URL, ZalnetroPrefs.DEFAULT_BACKEND_URL)
    OutlinedButton(onClick = ::checkConnection) { Text("Check connection") }
    SectionTitle("Account")
    if (signedIn()) {
        // Shows the stored email, not the editable email field, which is only composed while
        // signed out.
        Text("Signed in as ${prefs.getString(ZalnetroPrefs.KEY_BACKEND_EMAIL, "")}")
        Row {
            OutlinedButton(onClick = ::refreshAccountStatus, modifier = Modifier.padding(end = 8.dp)) { Text("Account status") }
            OutlinedButton(onClick = ::signOut, modifier = Modifier.padding(end = 8.dp)) { Text("Sign out") }
            TextButton(onClick = { confirmDelete = true }) { Text("Delete account") }
        }
    } else {
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text("Email") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth().onFocusChanged { editingChanged(it.isFocused) },
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            trailingIcon = {
                IconButton(onClick = { passwordVisible = !passwordVisible }) {
                    Icon(
                        painterResource(if (passwordVisible) R.drawable.ic_visibility_off else R.drawable.ic_visibility),
                        contentDescription = if (passwordVisible) "Hide password" else "Show password",
                    )
                }
            },
            modifier = Modifier.fillMaxWidth().onFocusChanged { editingChanged(it.isFocused) },
        )
        // Sends the current field values; the button is disabled while the activity is busy, which
        // stops a second sign-in from starting during the first.
        Button(onClick = { signIn(email, password) }, enabled = !busy) { Text("Sign in") }
    }
    // The feedback row appears only while accountSignInFeedback is not null, and Dismiss is its
    // only control.
    accountSignInFeedback?.let { feedback ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(feedback, modifier = Modifier.weight(1f))
            TextButton(onClick = MainActivityDismissAccountSignInFeedbackReference(this@AccountTab)) { Text("Dismiss") }
        }
    }
    // A blank message hides the line entirely instead of leaving an empty text row.
    if (accountMessage.isNotBlank()) Text(accountMessage)
    SectionTitle("Privacy")
    // Both switches show the stored value (false when unset) and leave the write to the activity
    // methods they are given.
    SettingSwitch("Secure Mode", prefs.getBoolean(ZalnetroPrefs.KEY_SECURE_MODE, false), ::setSecureMode)
    SettingSwitch("Personalization sync", prefs.getBoolean(ZalnetroPrefs.KEY_PERSONALIZATION_SYNC, false), ::setPersonalizationSync)
    if (confirmDelete) {
        // Wrapping in TrackedDialog tells the activity a dialog is open for exactly as long as
        // confirmDelete stays true.
        TrackedDialog {
            AlertDialog(
                onDismissRequest = { confirmDelete = false },
                title = { Text("Delete account?") },
                text = { Text("This deletes your Zalnetro account and signs you out.") },
                confirmButton = {
                    TextButton(onClick = {
                        confirmDelete = false
                        deleteAccount()
                    }) { Text("Delete") }
                },
                dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel") } },
            )
        }
    }
}

@Composable
internal fun MainActivity.DictateTab() {
    prefsVersion
    Text("1. Open any app and tap a text field; choose the Zalnetro keyboard.")
    Text("2. Tap the microphone to record, and tap it again to process. The result is typed for you.")
    Text("3. The mode button cycles your favourite modes; the keyboard button switches to typing keys.")
    Text("Audio stays in Recovery (Tools) until a result is saved.")
    // The keyboard service stores its latest status message under this key in setStatus. An absent
    // or blank value leaves out the whole section, title included.
    prefs.getString(ZalnetroPrefs.KEY_LAST_KEYBOARD_STATUS, null)?.takeIf { it.isNotBlank() }?.let {
        SectionTitle("Last keyboard status")
        Text(it)
    }
}

@Composable
internal fun MainActivity.ToolsTab() {
    prefsVersion
    // Favourites are parsed from their stored string, with an empty string when unset, and the
    // default mode is resolved against that set.
    val favorites = ZalnetroMode.favoriteModesFromValue(prefs.getString(ZalnetroPrefs.KEY_FAVORITE_MODES, ""))
    val defaultMode = ZalnetroMode.defaultModeFromValue(
        prefs.getString(ZalnetroPrefs.KEY_DEFAULT_MODE, ZalnetroMode.defaultMode.name),
        favorites,
    )
    SectionTitle("Modes: favourite and default")
    ZalnetroMode.all.forEach { mode ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = mode in favorites,
                onCheckedChange = { on ->
                    edit { putString(ZalnetroPrefs.KEY_FAVORITE_MODES, ZalnetroMode.favoriteModeValue(if (on) favorites + mode else favorites - mode)) }
                },
                modifier = Modifier.semantics { contentDescription = "Favourite ${mode.label}" },
            )
            Text(mode.label, modifier = Modifier.weight(1f))
            RadioButton(
                selected = mode == defaultMode,
                onClick = {
                    edit {
                        putString(ZalnetroPrefs.KEY_DEFAULT_MODE, mode.name)
                        putString(ZalnetroPrefs.KEY_FAVORITE_MODES, ZalnetroMode.favoriteModeValue(favorites + mode))
                    }
                },
                modifier = Modifier.semantics { contentDescription = "Default ${mode.label}" },
            )
        }
        // Modes without a disclaimer show nothing under their row.
        mode.disclaimer?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
    SectionTitle("Language and writing context")
    // The first two fields fall back to their stored defaults. The remaining fields default to an
    // empty string and allow several lines.
    SettingField("Spoken language", ZalnetroPrefs.KEY_SPOKEN_LANGUAGE, ZalnetroPrefs.DEFAULT_SPOKEN_LANGUAGE)
    SettingField("Output language", ZalnetroPrefs.KEY_OUTPUT_LANGUAGE, ZalnetroPrefs.DEFAULT_OUTPUT_LANGUAGE)
    SettingField("Style profile", ZalnetroPrefs.KEY_STYLE_PROFILE, singleLine = false)
    SettingField("Vocabulary", ZalnetroPrefs.KEY_VOCABULARY, singleLine = false)
    SettingField("Corrections", ZalnetroPrefs.KEY_CORRECTIONS, singleLine = false)
    SettingField("Snippets (trigger = text, one per line)", ZalnetroPrefs.KEY_SNIPPETS, singleLine = false)
    SectionTitle("Keyboard options")
    // A missing stored value is passed to fromPreference as null. The choice is stored as
    // preferenceValue, which the keyboard reads in render to align its microphone panel.
    Choice(
        "Microphone side",
        KeyboardPotatoSide.entries,
        KeyboardPotatoSide.fromPreference(prefs.getString(ZalnetroPrefs.KEY_KEYBOARD_POTATO_SIDE, null)),
        KeyboardPotatoSide::displayName,
    ) { edit { putString(ZalnetroPrefs.KEY_KEYBOARD_POTATO_SIDE, it.preferenceValue) } }
    // The keyboard reads this key in onStartInputView to decide whether it opens on typing keys or
    // on the microphone.
    Choice(
        "Keyboard opens on",
        KeyboardOpeningScreen.entries,
        KeyboardOpeningScreen.fromPreference(prefs.getString(ZalnetroPrefs.KEY_KEYBOARD_OPENING_SCREEN, null)),
        KeyboardOpeningScreen::displayName,
    ) { edit { putString(ZalnetroPrefs.KEY_KEYBOARD_OPENING_SCREEN, it.preferenceValue) } }
    SettingSwitch("Whisper mode", prefs.getBoolean(ZalnetroPrefs.KEY_WHISPER_MODE, false)) {
        edit { putBoolean(ZalnetroPrefs.KEY_WHISPER_MODE, it) }
    }
    // The order of these calls is the order of the sections on screen: Voice Focus, then the tools
    // message, audio import and recovery.
    VoiceFocusSection()
    if (toolsMessage.isNotBlank()) Text(toolsMessage)
    AudioImportSection()
    RecoverySection()
}

@Composable
private fun MainActivity.AudioImportSection() {
    prefsVersion
    // The import kind is UI state only, starting at DICTATION and kept across configuration
    // changes, and it is never written to prefs.
    var kind by rememberSaveable { mutableStateOf(AudioImportKind.DICTATION) }
    SectionTitle("Audio import")
    Choice("Import as", AudioImportKind.entries, kind, AudioImportKind::displayName) { kind = it }
    // The mode label is worked out from the chosen kind together with the current prefs, so it
    // changes when either one changes.
    Text("Mode: ${kind.modeForImport(prefs).label}")
    // Disabled while busy, which stops a second import from starting before the first one
    // finishes.
    Button(onClick = { pickAudio(kind) }, enabled = !busy) { Text("Choose audio file") }
    if (importMessage.isNotBlank()) Text(importMessage)
    SectionTitle("Imported transcripts")
    val transcripts = listAudioImportTranscripts()
    if (transcripts.isEmpty()) Text("No imported transcripts yet.")
    transcripts.forEach { entry ->
        Column(modifier = Modifier.padding(vertical = 4.dp)) {
            Text(entry.title, style = MaterialTheme.typography.titleSmall)
            // Date and time use the device's default locale format for each entry's creation time.
            Text("${entry.importType} · ${entry.mode} · ${DateFormat.getDateTimeInstance().format(Date(entry.createdAtMillis))}")
            Text(entry.preview, style = MaterialTheme.typography.bodySmall)
            Text("${entry.characterCount} characters")
            Row {
                // Copy reads the whole output file when tapped, so the copied text is the file's
                // content at that moment, not the preview shown above.
                TextButton(onClick = { copyText(File(entry.finalOutputPath).readText()) }) { Text("Copy") }
                TextButton(onClick = { shareTranscript(entry) }) { Text("Share") }
            }
        }
    }
}

@Composable
private fun MainActivity.RecoverySection() {
    prefsVersion
    SectionTitle("Recovery")
    // The session list is read from filesDir again on every composition of this section.
    val sessions = RecoveryStore(filesDir).listSessions()
    if (sessions.isEmpty()) Text("Nothing to recover.")
    sessions.forEach { session ->
        Column(modifier = Modifier.padding(vertical = 4.dp)) {
            Text(session.summary)
            Text("${session.status} · ${DateFormat.getDateTimeInstance().format(Date(session.updatedAt))}")
            if (session.error.isNotBlank()) Text(session.error, style = MaterialTheme.typography.bodySmall)
            Row {
                // Retry needs both a free activity and a session marked retryable; Delete only
                // needs the activity to be free.
                TextButton(onClick = { retryPendingRecovery(session) }, enabled = !busy && session.isRetryable) { Text("Retry") }
                TextButton(onClick = { deleteRecovery(session) }, enabled = !busy) { Text("Delete") }
            }
        }
    }
    if (recoveryMessage.isNotBlank()) Text(recoveryMessage)
}

@Composable
private fun MainActivity.VoiceFocusSection() {
    prefsVersion
    SectionTitle("Voice Focus")
    SettingSwitch("Voice Focus", prefs.getBoolean(ZalnetroPrefs.KEY_VOICE_FOCUS, false)) {
        edit { putBoolean(ZalnetroPrefs.KEY_VOICE_FOCUS, it) }
    }
    SettingSwitch("Voice Lock sync", prefs.getBoolean(ZalnetroPrefs.KEY_VOICE_PROFILE_SYNC, false)) {
        edit { putBoolean(ZalnetroPrefs.KEY_VOICE_PROFILE_SYNC, it) }
    }
    // Only slots 1 and 2 exist, so the default of 0 marks neither slot as active.
    val active = prefs.getInt(ZalnetroPrefs.KEY_VOICE_PROFILE_SLOT, 0)
    listOf(1, 2).forEach { slot ->
        val recorded = voiceSampleFile(slot).isFile
        Text(
            "Sample $slot: " + when {
                recordingSlot == slot -> "recording…"
                recorded && slot == active -> "recorded, active"
                recorded -> "recorded"
                else -> "none"
            },
        )
        Row {
            // While any slot is recording, both Record buttons are disabled, so only one sample
            // can be recorded at a time.
            OutlinedButton(onClick = { recordVoiceSample(slot) }, enabled = recordingSlot == null, modifier = Modifier.padding(end = 4.dp)) {
                Text("Record $slot")
            }
            // Upload and Use need a local sample file, so they appear only once that slot's file
            // exists.
            if (recorded) {
                OutlinedButton(onClick = { uploadVoiceSample(slot) }, modifier = Modifier.padding(end = 4.dp)) { Text("Upload $slot") }
                OutlinedButton(onClick = { activateVoiceSample(slot) }, modifier = Modifier.padding(end = 4.dp)) { Text("Use $slot") }
            }
            // Delete also appears without a local file when a cloud deletion is still owed for the
            // slot; in that case its label becomes a retry.
            if (recorded || cloudDeletionOwed(slot)) {
                TextButton(onClick = { deleteVoiceSample(slot) }) {
                    Text(if (recorded) "Delete $slot" else "Retry deletion $slot")
                }
            }
        }
    }
    OutlinedButton(onClick = ::showAccountVoiceSamples) { Text("Show account samples") }
    if (voiceProfileSummary.isNotBlank()) Text(voiceProfileSummary)
}

@Composable
internal fun MainActivity.RecentTab() {
    prefsVersion
    // Entries are split on the stored separator and blank pieces are dropped. An unset value gives
    // one empty piece, which is filtered out, so the list is empty and the placeholder text shows.
    val recent = prefs.getString(ZalnetroPrefs.KEY_RECENT_TEXTS, "").orEmpty()
        .split(ZalnetroPrefs.RECENT_SEPARATOR)
        .filter { it.isNotBlank() }
    if (recent.isEmpty()) Text("No dictations yet.")
    recent.forEach { text ->
        Column(modifier = Modifier.padding(vertical = 4.dp)) {
            Text(text)
            TextButton(onClick = { copyText(text) }) { Text("Copy") }
        }
    }
}
