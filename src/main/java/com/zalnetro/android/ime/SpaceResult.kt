/*
 * Names three possible outcomes of a space press: inserted, converted or rejected.
 */
package com.zalnetro.android.ime

enum class SpaceResult { INSERTED, CONVERTED, REJECTED }
