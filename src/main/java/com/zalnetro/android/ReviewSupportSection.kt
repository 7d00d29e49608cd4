/*
 * Renders a settings block with a feedback button, a rating button shown only when
 * ReviewSupportLinks reports a Play install, and a switch for review invitations. Button clicks go
 * straight to the caller's callbacks. The switch starts from the store's opt-out flag, and after
 * each toggle it is re-read from the store, so the display follows what the store holds.
 */
package com.zalnetro.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.zalnetro.android.core.ReviewEngagementStore

@Composable
fun ReviewSupportSection(
    onSendFeedback: () -> Unit,
    onRateZalnetro: () -> Unit,
) {
    val context = LocalContext.current
    // Keyed on context, so recompositions reuse one store until the context changes.
    val store = remember(context) { ReviewEngagementStore(context) }
    // Unkeyed, so the flag is read once per composition entry; later outside changes are not
    // picked up.
    var invitationsEnabled by remember { mutableStateOf(!store.optedOut()) }
    // Evaluated once per context rather than on every recomposition.
    val playInstall = remember(context) { ReviewSupportLinks.isPlayInstall(context) }

    Column(modifier = Modifier.fillMaxWidth()) {
        TextButton(onClick = onSendFeedback) {
            Text(stringResource(R.string.settings_send_feedback))
        }
        // Rating is only offered for Play Store installs
        if (playInstall) {
            TextButton(onClick = onRateZalnetro) {
                Text(stringResource(R.string.settings_rate_zalnetro))
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Review and feedback invitations",
                modifier = Modifier.weight(1f),
            )
            // On toggle, opt-out is set to the inverse of the switch, with the build's version
            // code, then read back.
            Switch(
                checked = invitationsEnabled,
                onCheckedChange = { enabled ->
                    store.setOptedOut(!enabled, BuildConfig.VERSION_CODE)
                    invitationsEnabled = !store.optedOut()
                },
            )
        }
    }
}
