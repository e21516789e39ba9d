/*
 * Renders one row of a lazy list: a checkbox and a sale note field, each writing straight back
 * into the MutableState it was given, so the caller owns and reads the values. The chosen JSON
 * object is only read, to decide whether to show a hint.
 */
package com.valdavex.sales

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Élément de la liste de la page de visite : case « Silaturahim » et note de vente (250 caractères max).
internal class VisitPageItemContent(
    private val tagSilaturahim: MutableState<Boolean>,
    private val chosen: MutableState<JSONObject?>,
    private val saleNote: MutableState<String>
) {
    /**
     * As an operator extension on LazyItemScope it is called as the object followed by () inside a
     * lazy item block, and it recomposes when any of the three states it reads changes.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Column(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Checkbox(checked = tagSilaturahim.value, onCheckedChange = ({ checked -> tagSilaturahim.value = checked }), colors = CheckboxDefaults.colors(checkedColor = Teal))
                Column(modifier = Modifier.weight(1f)) {
                    Text("Tambahkan catatan Silaturahim", color = Ink, style = MaterialTheme.typography.bodyMedium)
                    // The safe call gives null when nothing is chosen and optInt gives 0 for a
                    // missing key, so the hint appears only for an explicit 1.
                    if (chosen.value?.optInt("is_first_visit") == 1) {
                        Text("Toko baru otomatis ditandai.", color = Muted, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
            // take(250) truncates rather than rejects, so a pasted 300-character text keeps its
            // first 250; maxLines limits height, not length.
            OutlinedTextField(value = saleNote.value, onValueChange = { value -> saleNote.value = value.take(250) }, modifier = Modifier.fillMaxWidth(), label = { Text("Catatan penjualan") }, maxLines = 3, minLines = 2, shape = RoundedCornerShape(14.dp))
        }
    }
}
