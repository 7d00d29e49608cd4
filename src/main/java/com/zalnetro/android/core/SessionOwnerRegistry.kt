/*
 * Tracks in-process ownership of session paths with a lease object per claim; release removes an
 * entry only for the matching lease, so a stale lease cannot drop a newer claim.
 */
package com.zalnetro.android.core

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class SessionOwnerRegistry {
    private val owners = ConcurrentHashMap<String, Any>()

    fun claim(path: String): Any? = Any().takeIf { owners.putIfAbsent(path, it) == null }

    fun isOwned(path: String): Boolean = owners.containsKey(path)

    fun isAnyOwned(): Boolean = owners.isNotEmpty()

    fun release(path: String, lease: Any) {
        owners.remove(path, lease)
    }

    /**
     * Sessions that are unowned and in recording or processing state, in any case, are reported as
     * interrupted.
     */
    fun recoveredStatus(status: String, path: String): String =
        if (!isOwned(path) && status.lowercase(Locale.ROOT) in setOf("recording", "processing")) {
            "interrupted"
        } else {
            status
        }
}
