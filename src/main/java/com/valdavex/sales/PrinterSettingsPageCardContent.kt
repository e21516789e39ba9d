/*
 * Renders the body of a printer settings card: an auto-print switch and a choice between two paper
 * widths. Each control writes its new value to a caller-owned Compose state holder and then to the
 * ReceiptPrinter, so the UI recomposes from the state while the printer gets the setting. The
 * class is a composable function object of the card's ColumnScope, invoked with that scope from
 * inside the card.
 */
package com.valdavex.sales

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class PrinterSettingsPageCardContent(
    private val printer: ReceiptPrinter,
    private val auto: MutableState<Boolean>,
    private val columns: MutableIntState,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(cardScope: ColumnScope) {
        // Reading through the delegate during composition means a change to either holder
        // recomposes this content.
        val autoPrint by auto
        val selectedCols by columns
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the text column the remaining width, which pushes the Switch to
                // the row's end.
                Column(modifier = Modifier.weight(1f)) {
                    Text("Cetak otomatis", fontWeight = FontWeight.Bold)
                    Text(
                        "Setelah transaksi berhasil",
                        color = Color.Gray,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // The handler is remembered with printer as its key, so recompositions reuse one
                // lambda unless the printer changes.
                Switch(
                    checked = autoPrint,
                    onCheckedChange = remember(printer) {
                        { checked: Boolean ->
                            auto.value = checked
                            printer.autoPrint = checked
                        }
                    }
                )
            }

            HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp))

            Text("Lebar kertas", fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Each pair maps a column count to its label: picking "80 mm" stores 48 and passes
                // 48 to paperWidth. Only the chip whose count equals selectedCols is shown
                // selected, so a stored value other than 32 or 48 selects neither.
                for ((cols, label) in listOf(32 to "58 mm", 48 to "80 mm")) {
                    FilterChip(
                        selected = selectedCols == cols,
                        onClick = remember(cols, printer) {
                            {
                                columns.intValue = cols
                                printer.paperWidth = cols
                            }
                        },
                        label = { Text(label) },
                    )
                }
            }
        }
    }
}
