/*
 * The returns tab: the salesman picks one of his sales orders and one of its lines, fills in the
 * return (SalesReturnDetailContent) and sends it. The order's returns and what remains returnable
 * are shown as the backend keeps them.
 */
package com.valdavex.sales

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The page's holders live only in this composition: orderId and lineId pick into the fetched
 * orders by id and are 0 when nothing is picked, and quantity, condition, settlement and reason
 * are the form fields handed to SalesReturnDetailContent.
 */
@Composable
internal fun SalesReturnsPage(api: DD9Api, initialReturnId: Int, onConsumed: () -> Unit) {
    val scope = rememberCoroutineScope()
    val orders = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // reload is a counter used only as the key of the loading effect, so raising it fetches the
    // orders again.
    val reload = remember { mutableIntStateOf(0) }
    val orderId = remember { mutableIntStateOf(0) }
    val lineId = remember { mutableIntStateOf(0) }
    val quantity = remember { mutableStateOf("") }
    val condition = remember { mutableStateOf("") }
    val settlement = remember { mutableStateOf("") }
    val reason = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    // A non-zero initialReturnId is taken as the order id to preselect, with no line chosen, and
    // onConsumed is then called; the effect runs again only when initialReturnId changes.
    LaunchedEffect(initialReturnId) {
        if (initialReturnId != 0) {
            orderId.intValue = initialReturnId
            lineId.intValue = 0
            onConsumed()
        }
    }
    // Runs on first composition and after each reload increment. A missing "orders" array gives an
    // empty list, and a failed load keeps the previous list and only sets error, which a later
    // successful load does not clear.
    LaunchedEffect(reload.intValue) {
        try {
            orders.value = api.get("returns/orders").optJSONArray("orders")?.asObjects().orEmpty()
        } catch (e: Exception) {
            error.value = e.message ?: "Nota gagal dimuat."
        }
    }
    // order, lines and line are looked up again on every recomposition, so after a reload the same
    // ids pick up the backend's fresh remaining counts; an id no longer returned yields null and
    // hides the sections below it.
    val order = orders.value.firstOrNull { it.optInt("id") == orderId.intValue }
    val lines = order?.optJSONArray("lines")?.asObjects().orEmpty()
    val line = lines.firstOrNull { it.optInt("id") == lineId.intValue }
    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 16.dp),
        contentPadding = PaddingValues(vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        if (error.value.isNotBlank()) item { SalesReturnsItemContent(error) }
        if (message.value.isNotBlank()) item { Text(message.value, color = Teal, fontWeight = FontWeight.Bold) }
        item { Text("Pilih nota penjualan", color = Navy, fontWeight = FontWeight.Bold) }
        // Keys carry a section prefix ("order", "line", "return") because all three lists share
        // one LazyColumn and their numeric ids may coincide.
        items(orders.value, key = { "order${it.optInt("id")}" }) { candidate ->
            ChoiceCard(candidate.optInt("id") == orderId.intValue, candidate.optText("number"), "${candidate.optText("store_name")} • ${candidate.optText("issued")}") {
                orderId.intValue = candidate.optInt("id")
                // Line ids belong to one order, so switching the order clears the line, which
                // hides the detail form until a line of the new order is picked.
                lineId.intValue = 0
            }
        }
        if (order != null) {
            item { Text("Pilih barang", color = Navy, fontWeight = FontWeight.Bold) }
            items(lines, key = { "line${it.optInt("id")}" }) { candidate ->
                ChoiceCard(candidate.optInt("id") == lineId.intValue, candidate.optText("name"), "Bisa diretur ${candidate.optInt("remaining")} dari ${candidate.optInt("qty")} Pack") {
                    lineId.intValue = candidate.optInt("id")
                    // The allowed quantity depends on this line's remaining count, so the typed
                    // quantity is cleared whenever the line changes.
                    quantity.value = ""
                }
            }
        }
        if (line != null) {
            val remaining = line.optInt("remaining")
            // The quantity passed on is the parsed text, 0 when it is empty or not a whole number.
            item { PageCard { SalesReturnDetailContent(quantity, condition, settlement, reason, line.optDouble("price"), quantity.value.toIntOrNull() ?: 0, remaining) } }
            item {
                Button(
                    onClick = {
                        val qty = quantity.value.toIntOrNull() ?: 0
                        when {
                            // Example: with remaining 5, "7", "0" and "" (taken as 0) all fail; a
                            // line with remaining 0 makes the range 1..0 empty, so every send for
                            // it is refused.
                            qty !in 1..remaining -> error.value = "Jumlah harus 1–$remaining Pack."
                            // Condition and settlement are both required, while reason may be left
                            // blank.
                            condition.value.isBlank() || settlement.value.isBlank() -> error.value = "Pilih kondisi barang dan penyelesaian."
                            else -> scope.launch {
                                try {
                                    val response = api.post(
                                        "returns/create",
                                        JSONObject().put("sales_order_id", orderId.intValue).put("line_id", lineId.intValue).put("qty", qty)
                                            .put("condition", condition.value).put("settlement", settlement.value).put("reason", reason.value)
                                    )
                                    // On success the backend's message is shown, or the default
                                    // when it has none. Quantity and reason are cleared while
                                    // condition, settlement and the chosen order and line stay,
                                    // and the orders are fetched again so the line's remaining
                                    // count updates.
                                    message.value = response.optString("message", "Retur terkirim.")
                                    error.value = ""
                                    quantity.value = ""
                                    reason.value = ""
                                    reload.intValue++
                                } catch (e: Exception) {
                                    // On failure the form keeps its values, so the same return can
                                    // be sent again.
                                    error.value = e.message ?: "Retur gagal dikirim."
                                }
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Teal)
                ) { Text("Kirim retur") }
            }
        }
        // Only the selected order's returns are listed; with no order chosen the list is empty and
        // neither the heading nor any rows appear.
        val returns = order?.optJSONArray("returns")?.asObjects().orEmpty()
        if (returns.isNotEmpty()) item { Text("Retur nota ini", color = Navy, fontWeight = FontWeight.Bold) }
        items(returns, key = { "return${it.optInt("id")}" }) { item ->
            Text(
                "RET-${item.optInt("id")} • ${item.optText("product")} • ${item.optInt("qty")} Pack • ${item.optText("status")}",
                color = Ink, style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Card and radio button share one onClick, so tapping either one selects; the selected card gets
 * the Mint background.
 */
@Composable
private fun ChoiceCard(selected: Boolean, title: String, caption: String, onClick: () -> Unit) {
    Card(onClick = onClick, colors = CardDefaults.cardColors(containerColor = if (selected) Mint else Color.White), shape = RoundedCornerShape(16.dp)) {
        Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            RadioButton(selected = selected, onClick = onClick)
            Column {
                Text(title, color = Navy, fontWeight = FontWeight.Bold)
                Text(caption, color = Muted, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
