/*
 * An atomic counter where accepts holds only for the number from the latest begin.
 */
package com.zalnetro.android.core

import java.util.concurrent.atomic.AtomicLong

class OperationGeneration {
    private val value = AtomicLong()
    fun begin(): Long = value.incrementAndGet()
    fun accepts(generation: Long): Boolean = value.get() == generation
}
