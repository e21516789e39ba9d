/*
 * Shows the current error message in a strip. Dismissing the strip writes an empty string back
 * into the shared error state.
 */
package com.valdavex.sales

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class SalesReportErrorItem(
    private val error: MutableState<String>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // remember keeps a single dismiss lambda across recompositions instead of creating a new
        // one each time.
        val onDismiss: () -> Unit = remember { { error.value = "" } }
        ErrorStrip(error.value, onDismiss)
    }
}
