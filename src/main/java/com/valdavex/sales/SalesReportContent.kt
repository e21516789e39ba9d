/*
 * Draws the sales report filter controls as one column: period chips, an animated custom date
 * range, status chips and a store button. The class holds no state of its own. Every selection
 * lives in a MutableState passed in through the constructor. Chips read those states to mark the
 * selected item and write them on click, and the UI recomposes from the new values. Period clicks
 * go through selectPeriod, while status and store clicks write their state directly.
 */
package com.valdavex.sales

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter

// Card content of the sales report: period chips, custom date range, status chips and store picker button.
internal class SalesReportContent(private val today: LocalDate, private val periodState: MutableState<String>, private val endState: MutableState<String>, private val startState: MutableState<String>, private val draftStartState: MutableState<String>, private val draftEndState: MutableState<String>, private val context: Context, private val displayDate: DateTimeFormatter, private val statusState: MutableState<String>, private val showStorePickerState: MutableState<Boolean>, private val storeLabelState: MutableState<String>) {
    /**
     * Called like a function with the card's ColumnScope. It emits its own full-width Column with
     * 14dp padding, so the controls stack top to bottom and align to the start edge.
     */
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
        ) {
            Text("Periode laporan", color = Navy, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            Spacer(modifier = Modifier.height(9.dp))
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                // Each pair holds an internal key and the label shown on the chip. A chip counts
                // as selected only when periodState.value equals its key exactly, so a stored
                // value outside these five keys leaves every chip unselected.
                listOf("today" to "Hari ini", "7d" to "7 hari", "30d" to "30 hari", "365d" to "1 tahun", "custom" to "Pilih tanggal").forEach { (key, label) ->
                    FilterChip(
                      selected = periodState.value == key,
                      onClick = remember(today, key) {
                            {
                                // The click lambda is remembered per today and key, so the same
                                // instance is reused across recompositions until the date changes.
                                // The call hands selectPeriod the chosen key plus the end, start
                                // and both draft states.
                                selectPeriod(today, periodState, endState, startState, draftStartState, draftEndState, key)
                            }
                        },
                            label = { salesReportChipLabel(label) },
                            shape = CircleShape,
                            colors = FilterChipDefaults.filterChipColors(selectedContainerColor = Mint, selectedLabelColor = Teal)
                        )
                }
            }
            // The range section receives the draft states as well as start and end, together with
            // the display formatter and context. AnimatedVisibility animates it in and out instead
            // of dropping it at once.
            AnimatedVisibility(visible = periodState.value == "custom") {
                salesReportRangeContent(today, context, draftStartState, displayDate, draftEndState, startState, endState)
            }
            Spacer(modifier = Modifier.height(9.dp))
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                // The status row works like the period row, but its keys are "all", "sale" and
                // "no_sale".
                listOf("all" to "Semua", "sale" to "Transaksi", "no_sale" to "Silaturahim").forEach { (key, label) ->
                    FilterChip(
                      selected = statusState.value == key,
                      onClick = remember(key) {
                            {
                                // The key is stored as is, with no other state touched.
                                statusState.value = key
                            }
                        },
                            label = { salesReportChipLabel(label) },
                            shape = CircleShape,
                            colors = FilterChipDefaults.filterChipColors(selectedContainerColor = Mint, selectedLabelColor = Teal)
                        )
                }
            }
            Spacer(modifier = Modifier.height(6.dp))
            // This lambda is remembered with no keys, so it is built once. It only sets the picker
            // flag to true, and nothing in this class sets it back to false. The button label
            // comes from storeLabelState.
            OutlinedButton(
                onClick = remember { { showStorePickerState.value = true } },
                modifier = Modifier.fillMaxWidth(),
                shape = CircleShape,
                content = { StoreLabelContent(storeLabelState)(this) }
            )
        }
    }

}
