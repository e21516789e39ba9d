/*
 * Builds a summary card of today's figures: a header row, then two rows of two equal-width tiles
 * for assigned stores, calls today, sales transactions and revenue. Values are read from two
 * optional JSON objects, and a missing object or key shows as zero.
 */
package com.valdavex.sales

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.PinDrop
import androidx.compose.material.icons.rounded.ShoppingBag
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * The store count comes from data, while calls, sales and revenue come from stats, so either can
 * be null on its own.
 */
internal class HomePageItemContent(private val data: JSONObject?, private val stats: JSONObject?) {
    @Composable
fun LazyItemScope.Content() {
    // Weight 1f lets the title fill the leftover width, which pushes the secondary label to the
    // right edge.
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Ringkasan Hari Ini", Modifier.weight(1f), color = Navy, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text("Data terbaru", color = Muted, style = MaterialTheme.typography.labelSmall)
        }
        Spacer(Modifier.height(8.dp))
        // Each tile has weight 1f, so the two tiles split the row evenly after the 8dp gap and
        // line up at the top if their heights differ.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // optInt's default covers a missing key and the elvis covers a null object, so a null
            // stats or data shows "0".
            Tile(Icons.Rounded.Storefront, "${data?.optInt("stores", 0) ?: 0}", "Toko ditugaskan", modifier = Modifier.weight(1f))
            Tile(Icons.Rounded.PinDrop, "${stats?.optInt("calls", 0) ?: 0}", "Call hari ini", modifier = Modifier.weight(1f))
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Tile(Icons.Rounded.ShoppingBag, "${stats?.optInt("sales", 0) ?: 0}", "Transaksi jual", modifier = Modifier.weight(1f))
            // Revenue is read as a double and passed through rupiah instead of being shown as a
            // raw number. It falls back to 0.0 when the key or object is missing.
            Tile(Icons.Rounded.Payments, rupiah(stats?.optDouble("revenue", 0.0) ?: 0.0), "Omzet penjualan", modifier = Modifier.weight(1f))
        }
    }
}
}
