/*
 * Renders a dark summary card for a sales report inside a lazy list item, showing the gross total,
 * the selected date range and a sales-ratio bar with its percentage. Every figure is read from an
 * optional JSON stats object. The range comes from two mutable string states, so the card
 * recomposes whenever either one changes.
 */
package com.valdavex.sales

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.format.DateTimeFormatter
import org.json.JSONObject

/**
 * The LazyItemScope receiver means this can only be called from inside a lazy list item block. A
 * null stats renders zeros rather than hiding the card.
 */
@Composable
internal fun LazyItemScope.SalesReportCardItem(
    stats: JSONObject?,
    start: MutableState<String>,
    end: MutableState<String>,
    displayDate: DateTimeFormatter
) {
    Card(
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = Navy),
        content = {
            Column(Modifier.fillMaxWidth().padding(20.dp)) {
                // The header row vertically centres the icon with the label text.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Rounded.BarChart,
                        contentDescription = null,
                        Modifier.size(24.dp),
                        tint = Color(0xFF38BDF8)
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "PENJUALAN BRUTO",
                        color = Color(0xFFCEE1ED),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
                Spacer(Modifier.height(9.dp))
                // optDouble returns a non-null Double, so the 0.0 fallback applies only when stats
                // itself is null.
                Text(
                    rupiah(stats?.optDouble("grand") ?: 0.0),
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineMedium
                )
                Spacer(Modifier.height(10.dp))
                // Both ends go through the same formatter, so start and end always render in one
                // consistent style, joined by a dash.
                Text(
                    "${
                        salesReportPageReadableDate(
                            displayDate,
                            start.value
                        )
                    } — ${
                        salesReportPageReadableDate(
                            displayDate,
                            end.value
                        )
                    }",
                    color = Color(0xFFC3D8E6),
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(12.dp))
                // Treats sales_ratio as a percentage and scales it to the 0..1 range the indicator
                // expects, clamping out-of-range values. For example, 45 becomes 0.45, 150 becomes
                // 1.0, and -5 becomes 0.0. The lambda form of progress reads the value when the
                // bar is drawn.
                LinearProgressIndicator(
                    progress = {
                        ((stats?.optDouble("sales_ratio")
                            ?: 0.0) / 100.0).toFloat().coerceIn(0f, 1f)
                    },
                    modifier = Modifier.fillMaxWidth().height(6.dp).clip(CircleShape),
                    color = Color(0xFF38BDF8),
                    trackColor = Color.White.copy(alpha = .17f),
                )
                Spacer(Modifier.height(7.dp))
                // Shows the raw ratio with its default Double formatting and no clamping, so 150.0
                // prints as 150.0% even though the bar stops at full.
                Text(
                    "Rasio penjualan ${stats?.optDouble("sales_ratio") ?: 0.0}%",
                    color = Color(0xFFC3D8E6),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    )
}
