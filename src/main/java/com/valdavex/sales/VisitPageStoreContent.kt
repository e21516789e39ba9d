/*
 * Draws one store record from a JSONObject as a single row: a tinted storefront badge, a text
 * column with name, address and tier, an optional label for a first visit, and a trailing chevron.
 * As an extension on ColumnScope it can only be called inside a Column. It holds no state of its
 * own and reads every value from the JSON on each recomposition.
 */
package com.valdavex.sales

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import org.json.JSONObject

@Composable
internal fun ColumnScope.VisitPageStoreContent(store: JSONObject) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(15.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Clipping comes before the background so the fill follows the rounded corners; if
        // background came first, the corners would be painted square.
        Box(
            Modifier.size(44.dp).clip(RoundedCornerShape(13.dp)).background(Surface),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Rounded.Storefront, null, tint = Teal)
        }
        Spacer(Modifier.width(12.dp))
        // The weight makes this column take all width left over by the badge, spacer, optional
        // label and chevron, which keeps the chevron at the right edge and gives the ellipsis a
        // fixed width to cut against.
        Column(
            Modifier.weight(1f),
        ) {
            Text(
                store.optText("name"),
                fontWeight = FontWeight.Bold,
                color = Navy,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The address may wrap to two lines before it is cut, while the name above is held to
            // one.
            Text(
                store.optText("address"),
                style = MaterialTheme.typography.bodySmall,
                color = Muted,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                store.optText("tier"),
                style = MaterialTheme.typography.labelSmall,
                color = Teal,
            )
        }
        // optInt gives 0 when the key is missing or cannot be read as a number, so the label shows
        // only for exactly 1; 0, 2 or an absent key show nothing.
        if (store.optInt("is_first_visit") == 1) {
            Text("BARU", style = MaterialTheme.typography.labelSmall, color = Teal, fontWeight = FontWeight.Bold)
        }
        Icon(Icons.Rounded.ChevronRight, null, tint = Muted)
    }
}
