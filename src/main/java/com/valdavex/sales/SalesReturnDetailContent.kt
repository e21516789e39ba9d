/*
 * Renders the detail section of a sales return: a pack quantity field, chip groups for item
 * condition and settlement, a free-text reason, and a summary card. All input lives in
 * MutableState holders owned by the caller, so every edit writes straight back to that state and
 * recomposes wherever it is read. The quantity text is never parsed here. The caller passes qty
 * and remaining separately, and must derive qty from quantity.value so the range check and the
 * credit estimate match what the user typed.
 */
package com.valdavex.sales

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * price is multiplied by qty for the estimate, so it acts as the amount per pack; remaining is the
 * upper bound shown in the label and used by the range check.
 */
@Composable

internal fun SalesReturnDetailContent(

    quantity: MutableState<String>,

    condition: MutableState<String>,

    settlement: MutableState<String>,

    reason: MutableState<String>,

    price: Double,

    qty: Int,

    remaining: Int,

) {

                        Column(

                            modifier = Modifier.padding(16.dp),

                        ) {

                            Text("Detail pengembalian", fontWeight = FontWeight.Bold, color = Navy, style = MaterialTheme.typography.titleMedium)

                            Spacer(Modifier.height(12.dp))

                            // Input is reduced to digits and capped at 6 characters, so pasting
                            // "12a3" stores "123"; the field can still hold an empty string or
                            // "0".
                            OutlinedTextField(

                                value = quantity.value,

                                onValueChange = { quantity.value = it.filter(Char::isDigit).take(6) },

                                label = { Text("Jumlah (Packs) • maks $remaining") },

                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),

                                singleLine = true,

                                shape = RoundedCornerShape(14.dp),

                                modifier = Modifier.fillMaxWidth(),

                            )

                            // The error appears only once something is typed and qty falls outside
                            // 1..remaining: with remaining 5 and qty 7 it reads "1–5". An empty
                            // field shows no error, and if remaining is 0 the range is empty, so
                            // any entry is flagged.
                            if (quantity.value.isNotBlank() && qty !in 1..remaining) {

                                Text("Jumlah harus 1–$remaining Pack.", color = Color(0xFFBD3A34), style = MaterialTheme.typography.bodySmall)

                            }

                            Spacer(Modifier.height(13.dp))

                            Text("Kondisi barang", fontWeight = FontWeight.SemiBold, color = Ink)

                            Row(

                                modifier = Modifier.horizontalScroll(rememberScrollState()),

                                horizontalArrangement = Arrangement.spacedBy(8.dp),

                                verticalAlignment = Alignment.Top,

                            ) {

                                // Each pair maps the stored key to its label; the chip whose key
                                // equals condition.value is selected. Clicking a chip only sets
                                // its key, so a choice can be switched but never cleared, and an
                                // initial value matching neither key leaves both unselected.
                                listOf("damaged" to "Rusak", "good" to "Layak jual").forEach { (key, label) ->

                                    FilterChip(selected = condition.value == key, onClick = { condition.value = key }, label = { Text(label) }, shape = CircleShape, colors = FilterChipDefaults.filterChipColors(selectedContainerColor = Mint, selectedLabelColor = Teal))

                                }

                            }

                            Text("Penyelesaian", fontWeight = FontWeight.SemiBold, color = Ink)

                            Row(

                                modifier = Modifier.horizontalScroll(rememberScrollState()),

                                horizontalArrangement = Arrangement.spacedBy(8.dp),

                                verticalAlignment = Alignment.Top,

                            ) {

                                // The "credit" key is also compared by the summary text below, so
                                // changing it here alters which message that card shows.
                                listOf("replace" to "Tukar barang", "credit" to "Kredit retur").forEach { (key, label) ->

                                    FilterChip(selected = settlement.value == key, onClick = { settlement.value = key }, label = { Text(label) }, shape = CircleShape, colors = FilterChipDefaults.filterChipColors(selectedContainerColor = Mint, selectedLabelColor = Teal))

                                }

                            }

                            Spacer(Modifier.height(7.dp))

                            // Text past 250 characters is cut off on each edit rather than
                            // rejected; the field shows between 2 and 4 lines.
                            OutlinedTextField(reason.value, { reason.value = it.take(250) }, label = { Text("Alasan (detail bila perlu)") }, minLines = 2, maxLines = 4, shape = RoundedCornerShape(14.dp), modifier = Modifier.fillMaxWidth())

                            Spacer(Modifier.height(13.dp))

                            Surface(shape = RoundedCornerShape(15.dp), color = Mint) {

                                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {

                                    Text("Pengurangan faktur pelanggan otomatis", fontWeight = FontWeight.Bold, color = Navy)

                                    // The estimate uses price * qty even when qty is out of range
                                    // or no settlement is chosen; for example, price 12000.0 and
                                    // qty 3 pass 36000.0 to rupiah.
                                    Text("Estimasi kredit retur: ${rupiah(price * qty)}", color = MutedInk, style = MaterialTheme.typography.bodySmall)

                                    // Every settlement value other than "credit", including
                                    // "replace" or an empty value, shows the receivable-reduction
                                    // message.
                                    Text(if (settlement.value == "credit") "Pelanggan akan memperoleh kredit retur setelah approval." else "Saldo piutang pelanggan akan berkurang setelah approval.", color = MutedInk, style = MaterialTheme.typography.bodySmall)

                                }

                            }

                        }

}
