/*
 * Shows the shared error message as a list item and clears it on dismiss.
 */
package com.valdavex.sales

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** List item showing the current error; dismissing it clears the message. */
@Composable
internal fun LazyItemScope.SalesReturnsItemContent(errorState: MutableState<String>) {
    // Resetting the shared state to empty dismisses the message.
    ErrorStrip(errorState.value) { errorState.value = "" }
}
