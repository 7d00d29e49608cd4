/*
 * Orders JSON objects by ascending "index" value, and a missing index counts as zero.
 */
package com.zalnetro.android

import org.json.JSONObject

internal class MainActivityRetryPendingRecoveryComparator2 : Comparator<JSONObject> {
          override fun compare(a: JSONObject, b: JSONObject): Int = compareValues(a.optInt("index"), b.optInt("index")) }
