/*
 * Describes one piece of split audio: its position, file and length.
 */
package com.zalnetro.android.core

import java.io.File

data class AudioImportChunk(
    val index: Int,
    val file: File,
    val durationSeconds: Double,
)
