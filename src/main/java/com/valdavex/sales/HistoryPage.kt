/*
 * The history tab: the salesman's visits, newest first. Tapping one selects it and loads its
 * invoice lines; a sale offers the invoice again and a return of its order.
 */
package com.valdavex.sales

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
internal fun HistoryPage(api: DD9Api, printer: ReceiptPrinter, onReturn: (Int) -> Unit) {
    val activity = LocalContext.current as MainActivity
    val scope = rememberCoroutineScope()
    // Null means the list has not loaded. The empty-list notice below appears only after a load
    // that succeeded with no visits, not while loading or after a failure.
    val visits = remember { mutableStateOf<List<JSONObject>?>(null) }
    val selected = remember { mutableStateOf<JSONObject?>(null) }
    val invoice = remember { mutableStateOf<JSONObject?>(null) }
    val lines = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // This holds the visit id of the last sale opened, not its sales order id. InvoiceActions
    // reads it.
    val invoiceId = remember { mutableIntStateOf(0) }
    val error = remember { mutableStateOf<String?>(null) }
    // With a Unit key the history loads once per entry into the page; nothing here reloads it
    // afterwards.
    LaunchedEffect(Unit) {
        try {
            // A response without a "visits" array becomes an empty list, and array entries that
            // are not objects are skipped by asObjects.
            visits.value = api.get("history").optJSONArray("visits")?.asObjects().orEmpty()
        } catch (e: Exception) {
            error.value = e.message ?: "Riwayat gagal dimuat."
        }
    }
    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 16.dp),
        contentPadding = PaddingValues(vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Dismissing the strip only clears the message; the failed load is not retried.
        error.value?.let { item { ErrorStrip(it) { error.value = null } } }
        if (visits.value?.isEmpty() == true) item { Text("Belum ada kunjungan.", color = Muted) }
        // The id of each visit keys its item, and the same id is compared against selected to
        // decide which card is open. Only one card is open at a time.
        items(visits.value.orEmpty(), key = { it.optInt("id") }) { visit ->
            val open = selected.value?.optInt("id") == visit.optInt("id")
            // A missing or null sales_order_id reads as 0, so such a visit is treated as having no
            // sale and gets no invoice or return buttons.
            val sale = visit.optInt("sales_order_id") != 0
            Card(
                onClick = {
                    // Tapping the open visit again closes it.
                    HistoryPageClearSelection(if (open) null else visit, selected, invoice, lines)()
                    if (!open && sale) {
                        // The invoice id is set before the load is launched, so InvoiceActions
                        // sees the new visit once the card opens.
                        invoiceId.intValue = visit.optInt("id")
                        // The load runs in the page's coroutine scope, so leaving the page cancels
                        // a load still in flight.
                        scope.launch { loadInvoice(api, selected, invoice, lines, error) }
                    }
                },
                colors = CardDefaults.cardColors(containerColor = Color.White),
                shape = RoundedCornerShape(18.dp)
            ) {
                Column {
                    VisitCardContent(visit)
                    AnimatedVisibility(open) {
                        Column(Modifier.padding(start = 17.dp, end = 17.dp, bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            VisitDetailsContent(visit, lines.value, OpenVisitLocation(visit, this@items, activity))
                            if (sale) {
                                InvoiceActions(api, activity, printer, invoiceId, error)
                                // Returns are keyed by the sales order id, while the invoice
                                // buttons above use the visit id.
                                OutlinedButton(onClick = { onReturn(visit.optInt("sales_order_id")) }) { Text("Retur") }
                            }
                        }
                    }
                }
            }
        }
    }
}
