/*
 * Renders a sales report summary as four rows of paired metric cells inside a lazy list item. The
 * visit and sold counts come from the constructor, while the other six figures are read by key
 * from an optional JSON stats object. Content is an extension on LazyItemScope, so it can only be
 * called inside a lazy list item.
 */
package com.valdavex.sales

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

class SalesReportStatsItem(
    private val visitCount: Int,
    private val soldCount: Int,
    private val stats: JSONObject?,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The Column stacks the four rows with a 9.dp gap, aligned to the start.
        Column(
            verticalArrangement = Arrangement.spacedBy(9.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Both cells in a row get weight 1f, so each takes half the width left after the 9.dp
            // gap.
            Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                // These two values come straight from the constructor and stay correct even when
                // stats is null.
                SalesReportMetric("Kunjungan", visitCount.toString(), "Total aktivitas", Modifier.weight(1f))
                SalesReportMetric("Transaksi", soldCount.toString(), "Dengan penjualan", Modifier.weight(1f))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                // optInt gives 0 for a missing or non-numeric key, and the elvis gives 0 when
                // stats is null, so an absent payload shows 0 in every cell below.
                SalesReportMetric("Call", (stats?.optInt("calls") ?: 0).toString(), "Toko unik bukan tutup", Modifier.weight(1f))
                SalesReportMetric("Kunjungan efektif", (stats?.optInt("effective_visits") ?: 0).toString(), "Selain tutup", Modifier.weight(1f))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                SalesReportMetric("Toko unik", (stats?.optInt("unique_stores") ?: 0).toString(), "Dikunjungi", Modifier.weight(1f))
                SalesReportMetric("Toko tutup", (stats?.optInt("closed_stores") ?: 0).toString(), "Bukan Call", Modifier.weight(1f))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                SalesReportMetric("Silaturahim", (stats?.optInt("without_sale") ?: 0).toString(), "Kunjungan tanpa transaksi", Modifier.weight(1f))
                SalesReportMetric("Kunjungan tambahan", (stats?.optInt("repeat_visits") ?: 0).toString(), "Kunjungan berulang", Modifier.weight(1f))
            }
        }
    }
}
