/*
 * Renders the expanded part of a visit card from raw JSON: a divider, an optional note, one row
 * per order line, then a navigation button. The visit object supplies only the note, while the
 * order lines arrive as a separate list. Navigation is delegated to the caller through onNavigate.
 */
package com.valdavex.sales

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/** Expanded details of a visit card: note, ordered lines and a navigation button. */
@Composable
internal fun AnimatedVisibilityScope.VisitDetailsContent(
    visit: JSONObject,
    lines: List<JSONObject>,
    onNavigate: () -> Unit,
) {
    Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Spacer(modifier = Modifier.height(12.dp))
        HorizontalDivider(color = Color(0xFFE8ECEF))
        // A blank or absent note hides both the text and its spacer, so the divider is followed
        // directly by the lines or the button.
        if (visit.optText("note").isNotBlank()) {
            Spacer(modifier = Modifier.height(9.dp))
            Text("Keterangan: ${visit.optText("note")}", color = Muted, style = MaterialTheme.typography.bodySmall)
        }
        // An empty list skips the spacer too, avoiding a gap before the button.
        if (lines.isNotEmpty()) {
            Spacer(modifier = Modifier.height(9.dp))
            // Rows keep the list's order, one per JSON object.
            lines.forEach { line ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 5.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) lets the name column take all leftover width, which pushes the
                    // subtotal to the row's right edge.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            line.optText("name"),
                            color = Ink,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.bodySmall
                        )
                        // For qty 2, unit "pcs" and price 15000 this reads "2 pcs × " followed by
                        // rupiah(15000.0); org.json's optInt yields 0 for a missing qty and
                        // optDouble yields NaN for a missing price.
                        Text(
                            "${line.optInt("qty")} ${line.optText("unit")} × ${
                                rupiah(
                                    line.optDouble(
                                        "price"
                                    )
                                )
                            }",
                            color = Muted,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    // The subtotal is read from the line's own field, not computed here from qty
                    // times price, so both may disagree.
                    Text(
                        rupiah(line.optDouble("subtotal")),
                        color = Navy,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
        // Shown unconditionally, even when there is no note and no lines.
        TextButton(onClick = onNavigate) { Text("Navigasi") }
    }
}
