/*
 * Derives per-account preference keys and checks that a cloud deletion was confirmed. stateKey
 * embeds the hash from accountKey, so different backends or e-mails never share a key.
 * requireDeleted throws unless the slot is 1 or 2 and the returned list is present without it.
 */
package com.zalnetro.android.core

import android.content.SharedPreferences
import java.security.MessageDigest

object VoiceDeletion {
    val operationLock = Any()

    /** Hex SHA-256 of the normalized backend URL and e-mail. */
    fun accountKey(url: String, email: String): String {
        val raw = "${url.trim().trimEnd('/')}|${email.trim().lowercase()}"
        return MessageDigest.getInstance("SHA-256")
            .digest(raw.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    fun accountKey(prefs: SharedPreferences): String =
        accountKey(
            prefs.getString("backend_url", "https://voice-backend.example").orEmpty(),
            prefs.getString("backend_email", "").orEmpty(),
        )

    fun stateKey(account: String, slot: Int): String {
        return "voice_remote_${account}_$slot"
    }

    fun requireDeleted(slot: Int, remainingSlots: List<Int>?) {
        require(slot in 1..2)
        // A null list counts as unconfirmed, the same as a list still containing the slot.
        check(remainingSlots != null && slot !in remainingSlots) {
            "Cloud deletion was not confirmed. Retry deletion."
        }
    }
}
