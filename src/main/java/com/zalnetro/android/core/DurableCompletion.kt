/*
 * Runs the write; a false result throws, otherwise saved becomes true permanently.
 */
package com.zalnetro.android.core

class DurableCompletion {
    var saved: Boolean = false
        private set

    fun persist(write: () -> Boolean) {
        if (!write()) throw IllegalStateException("Could not save Recent durably. Recovery audio was kept.")
        saved = true
    }
}
