/*
 * Where a completion came from; receipts accept only LIVE_DICTATION.
 */
package com.zalnetro.android.core

enum class ReviewCompletionSource { LIVE_DICTATION, RETRY, CHUNK, IMPORT, MANUAL_PASTE }
