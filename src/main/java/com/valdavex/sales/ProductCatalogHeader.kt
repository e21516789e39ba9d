/*
 * Draws the header cell of a product grid, with a search box bound to the caller's query state
 * above a title row that shows how many products are listed. The caller owns both the query and
 * the shown list. Typing here only writes the query, so the count changes only when a new list is
 * passed in.
 */
package com.valdavex.sales

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
internal fun LazyGridItemScope.ProductCatalogHeader(
        productQuery: MutableState<String>,
        shown: List<JSONObject>,
) {
    Column {
        // Reading the query here makes this header recompose on every keystroke.
        val query = productQuery.value
        // With no keys, the remembered handler keeps targeting the state passed on first
        // composition.
        val onQueryChange =
            remember {
                { v: String ->
                    productQuery.value = v
                }
            }
        VisitSearchField(query, "Cari produk...", onQueryChange)
        Spacer(
            Modifier.height(8.dp)
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Katalog produk",
                color = Navy,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall,
            )
            // The weighted spacer takes all leftover width and pushes the count to the right edge.
            Spacer(
                Modifier.weight(1f)
            )
            // For example, a list of 12 objects reads "12 tersedia", and an empty list reads "0
            // tersedia".
            Text(
                text = "${shown.size} tersedia",
                color = Muted,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        Spacer(
            Modifier.height(3.dp)
        )
    }
}
