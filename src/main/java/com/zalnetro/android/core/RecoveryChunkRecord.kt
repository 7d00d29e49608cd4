/*
 * Pairs a recovery chunk's numeric index with its file path.
 */
package com.zalnetro.android.core

data class RecoveryChunkRecord(
    val index: Int,
    val path: String
)
