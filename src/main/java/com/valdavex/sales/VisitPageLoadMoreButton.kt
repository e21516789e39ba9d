/*
 * Shows a full-width button in a lazy list item that moves to the next page by incrementing a page
 * counter owned by the caller.
 */
package com.valdavex.sales

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.VisitPageLoadMoreButton(
    storesLoading: MutableState<Boolean>,
    page: MutableIntState,
) {
    OutlinedButton(
        onClick = remember { { page.intValue = page.intValue + 1 } },
        modifier = Modifier.fillMaxWidth(),
        enabled = !storesLoading.value,
    ) {
        Text("Muat lagi")
    }
}
