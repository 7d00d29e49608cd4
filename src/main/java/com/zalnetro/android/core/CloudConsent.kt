/*
 * Stores and checks the user's consent to cloud processing as a disclosure version number kept in
 * SharedPreferences. accept writes VERSION and revoke removes the key, each through a synchronous
 * commit whose success flag it returns. requireAccepted throws IllegalStateException with
 * REQUIRED_MESSAGE when it is given false.
 */
package com.zalnetro.android.core

import android.content.SharedPreferences

object CloudConsent {
    const val VERSION = 1
    const val DISCLOSURE =
        "Zalnetro sends recordings, imported audio, transcripts and your writing context to Zalnetro's cloud service and its AI processor, OpenAI, for transcription and rewriting. This is not on-device processing. Secure Mode reduces retention; it does not keep processing on this phone.\n\n" +
            "Voice Focus may send your selected voice sample for processing even when Voice Lock sync is off. Optional Voice Lock sync stores samples in your account; optional personalization sync stores approved writing preferences. Turning sync off does not delete previously synced data.\n\n" +
            "Recent and Recovery remain on this phone. Declining blocks new processing and uploads without deleting your saved work."
    const val REQUIRED_MESSAGE =
        "Cloud processing permission is required. Open Zalnetro to review it; saved audio stays on this phone."

    private const val KEY = "cloud_processing_consent_version"

    /**
     * Only an exact match counts. A missing key reads as 0, and raising VERSION to 2 makes a
     * stored 1 fail until accept runs again.
     */
    fun isAccepted(version: Int): Boolean = version == VERSION

    fun isAccepted(prefs: SharedPreferences): Boolean =
        isAccepted(prefs.getInt(KEY, 0))

    fun accept(prefs: SharedPreferences): Boolean =
        prefs.edit().putInt(KEY, VERSION).commit()

    fun revoke(prefs: SharedPreferences): Boolean =
        prefs.edit().remove(KEY).commit()

    fun requireAccepted(accepted: Boolean) {
        check(accepted) { REQUIRED_MESSAGE }
    }
}
