/*
 * A process-wide registry keyed by absolute path, so a relative and an absolute File for one
 * directory share an entry.
 */
package com.zalnetro.android.core

import java.io.File

internal object SessionOwners {
    val registry = SessionOwnerRegistry()

    fun claim(dir: File) = registry.claim(dir.absolutePath)
    fun isOwned(dir: File) = registry.isOwned(dir.absolutePath)
    fun release(dir: File, lease: Any) = registry.release(dir.absolutePath, lease)
}
