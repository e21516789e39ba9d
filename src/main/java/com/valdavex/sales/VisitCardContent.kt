/*
 * Draws one visit JSON object as a card row: an outcome icon, a middle column with store name,
 * visit text and outcome label, then the total and a chevron. Values are read from the JSON on
 * every recomposition, and nothing is stored.
 */
package com.valdavex.sales

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.ShoppingBag
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
internal fun VisitCardContent(visit: JSONObject) {
    Row(Modifier.padding(17.dp), verticalAlignment = Alignment.CenterVertically) {
        // Only an outcome of exactly "Penjualan" gets the shopping bag; any other value, a missing
        // one included, gets the storefront.
        Icon(
            if (visit.optText("outcome") == "Penjualan") Icons.Rounded.ShoppingBag else Icons.Rounded.Storefront,
            null,
            tint = Teal,
        )
        Spacer(Modifier.width(13.dp))
        // Weight 1f gives this column the width the icon and right column leave, so the total
        // stays visible.
        Column(Modifier.weight(1f)) {
            Text(visit.optText("store_name"), fontWeight = FontWeight.Bold, maxLines = 1)
            Text(visit.optText("visited"), color = Muted, style = MaterialTheme.typography.bodySmall)
            Text(
                if (visit.optText("outcome") == "Tanpa penjualan") "Silaturahim" else visit.optText("outcome"),
                color = Teal,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            // optDouble yields NaN for a missing or non-numeric total, and that NaN goes to
            // rupiah.
            Text(rupiah(visit.optDouble("total")), fontWeight = FontWeight.Bold)
            Icon(Icons.Rounded.ChevronRight, null, tint = Muted)
        }
    }
}
