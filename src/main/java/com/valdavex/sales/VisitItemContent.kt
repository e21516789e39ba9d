/*
 * Renders one order line of a visit as a composable card: the product name with a remove button,
 * the stock, a quantity stepper next to a subtotal, a price-source picker and, for the manual
 * source, a price field. The class keeps no state of its own. Every edit is written back into
 * three shared MutableState maps keyed by id, so the caller owns the data. The qty and source
 * shown are the values passed in, not reread from the maps, so a change appears only once the
 * caller recomposes this content with updated values.
 */
package com.valdavex.sales

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class VisitItemContent(
    private val stock: Int,
    private val id: Int,
    private val source: String,
    private val product: JSONObject,
    private val quantities: MutableState<Map<Int, Int>>,
    private val qty: Int,
    private val priceSources: MutableState<Map<Int, String>>,
    private val manualPrices: MutableState<Map<Int, String>>
) : @Composable () -> Unit {

    @Composable
    override operator fun invoke() {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(13.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    product.optText("name"),
                    modifier = Modifier.weight(1f),
                    color = Navy,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                IconButton({
                    // Every write copies the map with toMutableMap, edits the copy and assigns it
                    // to value, leaving the old map unchanged; assigning a new instance is what
                    // notifies readers of the state. This handler removes only the quantity entry
                    // and leaves both price maps as they are.
                    quantities.value = quantities.value.toMutableMap().also {
                        it.remove(id)
                    }
                }, Modifier.size(38.dp)) { Icon(Icons.Default.Close, "Hapus", tint = MaterialTheme.colorScheme.error) }
            }
            Text("Stok ${stock} Pack", color = Muted, style = MaterialTheme.typography.labelSmall)
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                VisitQuantityStepper(
                    qty,
                    stock,
                    {
                        // Stepping down from 1 gives next 0, so the id is removed rather than
                        // stored as zero; from 4 it stores 3.
                        quantities.value = quantities.value.toMutableMap().also { m ->
                            val next = qty - 1
                            if (next <= 0) m.remove(id) else m[id] = next
                        }
                    },
                    {
                        // Stepping up is capped at stock: with qty 5 and stock 5 the copied map
                        // keeps 5 unchanged, and with qty 2 it stores 3.
                        quantities.value = quantities.value.toMutableMap().also { m ->
                            if (qty < stock) m[id] = qty + 1
                        }
                    }
                )
                Spacer(Modifier.weight(1f))
                // The subtotal is qty times the unit price that visitPagePriceOf returns from both
                // price maps and product; for example, qty 3 at a unit price of 12000 shows
                // rupiah(36000).
                Text(
                    rupiah(qty * visitPagePriceOf(priceSources, manualPrices, product)),
                    color = Teal,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
            }
            // Keyed on id, so the menu's open flag starts closed again when this slot shows a
            // different item.
            val expanded = remember(id) { mutableStateOf(false) }
            Box(contentAlignment = Alignment.TopStart) {
                TextButton({ expanded.value = !expanded.value }, contentPadding = PaddingValues(
                    horizontal = 2.dp
                )) {
                    // The label follows the source passed in; any value not listed here shows the
                    // retail label.
                    Text(when (source) {
                        "distributor" -> "Harga Distributor"
                        "redSubDistributor" -> "Harga Red Sub Distributor"
                        "subDistributor" -> "Harga Sub Distributor"
                        "manual" -> "Harga Manual"
                        else -> "Harga Retail"
                    }, color = Navy)
                    Icon(Icons.Default.KeyboardArrowDown, null, tint = Navy)
                }
                // Dismissing the menu by tapping outside only closes it and writes nothing.
                DropdownMenu(expanded.value, { expanded.value = false }) {
                    for (item in listOf(
                        "retail" to "Harga Retail",
                        "subDistributor" to "Harga Sub Distributor",
                        "redSubDistributor" to "Harga Red Sub Distributor",
                        "distributor" to "Harga Distributor",
                        "manual" to "Harga Manual"
                    )
                    ) {
                        DropdownMenuItem(
                            {
                                Column {
                                    Text(item.second)
                                }
                            },
                            {
                                // Picking an entry stores its key for this id in priceSources and
                                // closes the menu; the label and the manual field change only
                                // after the caller passes the new source back in.
                                priceSources.value = priceSources.value.toMutableMap().also {
                                    it[id] = item.first
                                }
                                expanded.value = false
                            },
                            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
                        )
                    }
                }
            }
            // Manual price entry, only shown when the manual price source is selected
            AnimatedVisibility(source == "manual") {
                Column {
                    OutlinedTextField(
                        manualPrices.value[id] ?: "",
                        {
                            // Stores the sanitized text, or "0" when sanitizing leaves it blank,
                            // so clearing the field stores and shows 0 rather than an empty value;
                            // manualPrices is also one of the maps given to visitPagePriceOf for
                            // the subtotal above.
                            manualPrices.value = manualPrices.value.toMutableMap().also { m ->
                                m[id] = sanitizeRibuan(it).ifBlank { "0" }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Harga Manual") },
                        leadingIcon = { Text("Rp", fontWeight = FontWeight.Bold, color = Muted, modifier = Modifier.padding(
                            start = 14.dp
                        )) },
                        visualTransformation = RibuanVisualTransformation,
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        shape = RoundedCornerShape(8.dp)
                    )
                }
            }
        }
    }
}
