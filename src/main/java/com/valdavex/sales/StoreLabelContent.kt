/*
 * Draws the contents of a row that shows a store picker: a storefront icon, a gap, the current
 * store label and a down-arrow icon. The label is read from shared state during composition, so
 * the row redraws when that state changes.
 */
package com.valdavex.sales

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

class StoreLabelContent(
    private val storeLabel: MutableState<String>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Icon(Icons.Rounded.Storefront, null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        // Reading the value here subscribes this composition to the state, so a new label triggers
        // recomposition.
        val label = storeLabel.value
        // Modifier.weight is only available inside RowScope, so the text is built within the given
        // scope to make it take the leftover width.
        scope.run {
            // The weighted, single-line, ellipsized label keeps the arrow at the row's end even
            // for long store names.
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        Icon(Icons.Rounded.KeyboardArrowDown, null)
    }
}
