/*
 * Shows the extra-reason field with an animation, reading both states without owning them.
 */
package com.valdavex.sales

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.ReasonVisibilitySection(
        scope: ColumnScope,
        reason: MutableState<String>,
        additional: MutableState<String>,
) {
    // The free-text field only appears when "Lainnya" is the chosen reason.
    with(scope) {
        // Through the ColumnScope receiver, this uses the column variant, which expands and
        // shrinks vertically by default; the match is exact and case-sensitive.
        AnimatedVisibility(
            visible = reason.value == "Lainnya",
        ) {
            AdditionalFieldContent(additional)
        }
    }
}
