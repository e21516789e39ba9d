/*
 * Shows a "Menu Utama" heading above a two-row grid of eight feature tiles, and each tile reports
 * a fixed destination key through the go callback. The class holds only that callback, so whoever
 * creates it decides what each key does. Content is an extension on LazyItemScope, so it can only
 * be called from inside a lazy list item.
 */
package com.valdavex.sales

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AssignmentReturn
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.Print
import androidx.compose.material.icons.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.Route
import androidx.compose.material.icons.rounded.ShoppingBag
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material.icons.rounded.TwoWheeler
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The strings passed to go are the whole contract with the caller, so renaming a key changes what
 * the caller receives.
 */
internal class MenuSection(
    private val go: (String) -> Unit
) {
    @Composable
    fun LazyItemScope.Content() {
            Column {
                Text("Menu Utama", color = Navy, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(10.dp))
                // fillMaxWidth lets each Row take the full width, which the tile weights then
                // divide.
                Column(Modifier.fillMaxWidth().padding(vertical = 1.dp)) {
                    Row {
                        // Weight 1f on each of four tiles gives each a quarter of the row, so a
                        // 360dp row gives 90dp tiles.
                        GojekFeatureTile(Icons.Rounded.ShoppingBag, "Kunjungan", Teal, { go("visit") }, Modifier.weight(1f))
                        GojekFeatureTile(Icons.Rounded.Storefront, "Toko", Color(0xFF187CA3), { go("stores") }, Modifier.weight(1f))
                        GojekFeatureTile(Icons.Rounded.AssignmentReturn, "Retur", Color(0xFFD2853D), { go("returns") }, Modifier.weight(1f))
                        GojekFeatureTile(Icons.Rounded.Route, "Rute", Color(0xFF6B69B3), { go("route") }, Modifier.weight(1f))
                    }
                    // Weights are shared out per row, so a fifth tile here would make this row's
                    // tiles narrower than the first row's.
                    Row {
                        GojekFeatureTile(Icons.Rounded.TwoWheeler, "Absensi", Color(0xFF368678), { go("attendance") }, Modifier.weight(1f))
                        GojekFeatureTile(Icons.Rounded.ReceiptLong, "Riwayat", Color(0xFF946AA8), { go("history") }, Modifier.weight(1f))
                        GojekFeatureTile(Icons.Rounded.BarChart, "Laporan", Color(0xFF4E8CA0), { go("report") }, Modifier.weight(1f))
                        GojekFeatureTile(Icons.Rounded.Print, "Printer", Color(0xFF536775), { go("printer") }, Modifier.weight(1f))
                    }
                }
        }
    }
}
