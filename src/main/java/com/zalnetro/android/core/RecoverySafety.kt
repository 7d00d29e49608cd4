/*
 * Helpers for recovery chunks that check for a lone first chunk, number unrecorded chunk files,
 * copy a stream into a file, and end a capture.
 */
package com.zalnetro.android.core

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

object RecoverySafety {
    /**
     * True only for a single chunk numbered 1, so [1, 2] or [2] both give false.
     */
    fun canUseSingleRequest(indexes: List<Int>): Boolean = indexes == listOf(1)

    // Appends files not yet recorded, numbered after the highest existing index in path order.
    fun appendOrphans(existing: List<RecoveryChunkRecord>, files: List<File>): List<RecoveryChunkRecord> {
        require(existing.map { it.index }.distinct().size == existing.size) { "Duplicate saved chunk indexes." }
        val known = existing.map { File(it.path).absolutePath }.toMutableSet()
        var index = existing.maxOfOrNull { it.index } ?: 0
        val discovered = files.sortedBy { it.absolutePath }.mapNotNull { file ->
            if (!known.add(file.absolutePath)) return@mapNotNull null
            RecoveryChunkRecord(++index, file.absolutePath)
        }
        return existing + discovered
    }

    fun copyKeepingPartial(input: InputStream, target: File) {
        input.use { stream -> FileOutputStream(target).use { output -> stream.copyTo(output) } }
        check(target.length() > 0L) { "Selected audio file was empty." }
    }

    fun finishCapture(stop: () -> Unit, persist: () -> Unit, releaseOwner: () -> Unit): Boolean {
        // Failures from stop and persist are swallowed so that releaseOwner still runs, and only
        // persist's outcome is returned.
        runCatching(stop)
        val saved = runCatching(persist).isSuccess
        releaseOwner()
        return saved
    }
}
