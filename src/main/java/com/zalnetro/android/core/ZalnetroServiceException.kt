/*
 * An IOException that wraps a ZalnetroFailure, uses its userMessage as the message, and can carry
 * an optional HTTP status.
 */
package com.zalnetro.android.core

import java.io.IOException

class ZalnetroServiceException(
    val failure: ZalnetroFailure,
    cause: Throwable? = null,
    val httpStatus: Int? = null
) : IOException(failure.userMessage, cause)
