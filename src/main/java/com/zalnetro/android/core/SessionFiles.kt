package com.zalnetro.android.core

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption

internal object SessionFiles {
    fun write(file: File, text: String) = write(file, text.toByteArray(Charsets.UTF_8))

    // Writes to a side file, syncs it to disk, then atomically replaces the target.
    fun write(file: File, bytes: ByteArray) {
        // The side file is in the same directory because an atomic move cannot cross filesystems.
        // A leftover .pending file is truncated on the next write.
        val temp = File(file.parentFile, "${file.name}.pending")
        FileOutputStream(temp).use { output ->
            output.write(bytes)
            output.fd.sync()
        }
        Files.move(
            temp.toPath(),
            file.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING
        )
    }
}
