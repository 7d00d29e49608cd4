/*
 * Holds reusable composable button-label lambdas, created once, that show fixed text for the
 * feedback and rating actions.
 */
package com.zalnetro.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletons {
    val sendFeedbackLabel: @Composable RowScope.() -> Unit = {
        Text("Send Feedback")
    }

    val rateZalnetroLabel: @Composable RowScope.() -> Unit = {
        Text("Rate Zalnetro")
    }
}
