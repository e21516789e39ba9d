/*
 * The visit tab. The salesman picks a store (StoreSelection), then records either a visit without a
 * sale, with its reason, or a sale from the store's catalog and cart. The visit goes to the backend
 * with the current location and a requestId, so sending it twice records it once. After a sale the
 * invoice can be printed, opened as a PDF or sent by WhatsApp.
 */
package com.valdavex.sales

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Send
import androidx.compose.material.icons.rounded.ShoppingCart
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** The reasons of a visit without a sale: key, title and subtitle. */
private val VisitReasons = listOf(
    Triple("Tutup", "Toko tutup", "Toko tidak buka saat dikunjungi"),
    Triple("Pemilik tidak ada", "Pemilik tidak di tempat", "Belum ada yang bisa memesan"),
    Triple("Stok masih ada", "Stok masih cukup", "Toko belum perlu menambah barang"),
    Triple("Lainnya", "Lainnya", "Tulis alasan kunjungan sendiri"),
)

/** The unit price of a product from its chosen source: one of its price levels, or the typed manual price. */
internal fun visitPagePriceOf(priceSources: MutableState<Map<Int, String>>, manualPrices: MutableState<Map<Int, String>>, product: JSONObject): Double {
    // Example: a product with no chosen source is priced from prices.retail; with source "manual"
    // and the typed text "15000" it is 15000.0.
    val id = product.optInt("id")
    val source = priceSources.value[id] ?: "retail"
    // Manual text holds digits only, without dots, so it parses directly; blank or unparsable text
    // prices the product at 0.0.
    if (source == "manual") return manualPrices.value[id]?.toDoubleOrNull() ?: 0.0
    // A missing prices object or a missing level also gives 0.0, so the item is still listed and
    // summed, at zero.
    return product.optJSONObject("prices")?.optDouble(source, 0.0) ?: 0.0
}

/** Keeps the digits of a typed amount, without the thousands dots and leading zeros. */
internal fun sanitizeRibuan(text: String) = text.filter(Char::isDigit).trimStart('0').take(12)

/** Shows a digit string with dots between thousands: "1500000" reads "1.500.000". */
internal object RibuanVisualTransformation : VisualTransformation {
    // The text is expected to be the digit string kept by sanitizeRibuan; only the shown text gets
    // dots, and the stored value stays plain.
    override fun filter(text: AnnotatedString): TransformedText {
        val digits = text.text
        val grouped = buildString {
            // A dot goes before index i when i > 0 and the count of digits from i onward, length
            // minus i, is a multiple of 3. For "1500000" (length 7) that is i = 1 and i = 4,
            // giving "1.500.000".
            digits.forEachIndexed { index, c -> if (index > 0 && (digits.length - index) % 3 == 0) append('.'); append(c) }
        }
        val mapping = object : OffsetMapping {
            // Adds the dots that fall before the offset; the dot at the offset itself is not
            // counted, so the cursor stays before it. For "1500000", offset 4 has one dot before
            // it (i = 1) and maps to 5, between "1.500" and ".000"; offset 7 maps to 9, the end.
            override fun originalToTransformed(offset: Int) = offset + (1 until offset).count { (digits.length - it) % 3 == 0 }
            // Removes the dots among the first offset shown characters: in "1.500.000", offset 6
            // covers "1.500." with two dots and maps back to 4.
            override fun transformedToOriginal(offset: Int) = offset - grouped.take(offset).count { it == '.' }
        }
        return TransformedText(AnnotatedString(grouped), mapping)
    }
}

/** Starts a visit of the store afresh: every holder reset and a new requestId. The page then loads its products. */
internal fun selectStore(
    chosen: MutableState<JSONObject?>,
    products: MutableState<List<JSONObject>>,
    quantities: MutableState<Map<Int, Int>>,
    manualPrices: MutableState<Map<Int, String>>,
    priceSources: MutableState<Map<Int, String>>,
    mode: MutableState<String>,
    showCart: MutableState<Boolean>,
    reason: MutableState<String>,
    additional: MutableState<String>,
    saleNote: MutableState<String>,
    productQuery: MutableState<String>,
    tagSilaturahim: MutableState<Boolean>,
    requestId: MutableState<String>,
    error: MutableState<String?>,
    message: MutableState<String?>,
    lastInvoice: MutableIntState,
    store: JSONObject,
) {
    // Every per-visit holder is reset, so nothing from the previous store's cart, reason or result
    // carries over.
    chosen.value = store
    products.value = emptyList()
    quantities.value = emptyMap()
    manualPrices.value = emptyMap()
    priceSources.value = emptyMap()
    // A fresh visit opens in sale mode, on the catalog.
    mode.value = "sale"
    showCart.value = false
    reason.value = ""
    additional.value = ""
    saleNote.value = ""
    productQuery.value = ""
    // A first visit is tagged Silaturahim from the start.
    tagSilaturahim.value = store.optInt("is_first_visit") == 1
    // Each call makes a new requestId, while a resend of the same visit reuses it, because send
    // posts whatever this holder holds.
    requestId.value = UUID.randomUUID().toString()
    error.value = null
    message.value = null
    // 0 means no invoice, which hides the invoice buttons.
    lastInvoice.intValue = 0
}

/** Fetches the visit's invoice and sends it to the preferred or automatic receipt printer. */
internal suspend fun printInvoiceReceipt(api: DD9Api, printer: ReceiptPrinter, visitId: Int) {
    // The invoice is fetched before the printer is checked, so with no printer the request is
    // still made and the IOException's message is what the user sees.
    val response = api.get("invoice", mapOf("visit_id" to visitId.toString()))
    val target = printer.automaticTarget() ?: throw IOException("Printer belum dipilih. Atur di menu Printer.")
    // The response must contain "invoice" and "items"; getJSONObject and getJSONArray throw
    // otherwise, and the caller reports that as an error.
    printer.printInvoice(target, response.getJSONObject("invoice"), response.getJSONArray("items"))
}

/** The invoice of a sale: print it, open it as a PDF or send it by WhatsApp. */
@Composable
internal fun InvoiceActions(api: DD9Api, activity: MainActivity, printer: ReceiptPrinter, invoice: MutableIntState, error: MutableState<String?>) {
    // status belongs to this row and records only a successful print; every failure goes to the
    // shared error holder, shown in the page's error strip.
    val scope = rememberCoroutineScope()
    val status = remember { mutableStateOf("") }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = {
            scope.launch {
                try {
                    printInvoiceReceipt(api, printer, invoice.intValue)
                    status.value = "Nota terkirim ke printer."
                } catch (e: Exception) {
                    error.value = e.message ?: "Cetak nota gagal."
                }
            }
        }) { Text("Cetak") }
        // printInvoicePdf receives the invoice holder and the error holder and reports its own
        // failures.
        OutlinedButton(onClick = { scope.launch { printInvoicePdf(api, activity, invoice, error) } }) { Text("PDF") }
        OutlinedButton(onClick = {
            scope.launch {
                try {
                    // The WhatsApp send fetches the invoice again on each tap instead of reusing
                    // an earlier response.
                    val response = api.get("invoice", mapOf("visit_id" to invoice.intValue.toString()))
                    PdfHelper.sendInvoiceWhatsApp(activity, response.getJSONObject("invoice"), response.getJSONArray("items"))
                } catch (e: Exception) {
                    error.value = e.message ?: "Kirim WhatsApp gagal."
                }
            }
        }) { Text("WhatsApp") }
    }
    if (status.value.isNotBlank()) Text(status.value, color = Teal, style = MaterialTheme.typography.bodySmall)
}

/**
 * The store search holders (stores, storeQuery, page, hasMore) feed the store choice; once a store
 * is chosen, the cart holders keyed by product id drive the catalog, the cart and the send.
 */
@Composable
internal fun VisitPage(api: DD9Api, activity: MainActivity, shift: JSONObject?, printer: ReceiptPrinter, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    val chosen = remember { mutableStateOf<JSONObject?>(null) }
    val products = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // quantities, manualPrices and priceSources are keyed by product id; a missing entry means 0
    // packs, no manual price and the retail source.
    val quantities = remember { mutableStateOf<Map<Int, Int>>(emptyMap()) }
    val manualPrices = remember { mutableStateOf<Map<Int, String>>(emptyMap()) }
    val priceSources = remember { mutableStateOf<Map<Int, String>>(emptyMap()) }
    val mode = remember { mutableStateOf("sale") }
    val showCart = remember { mutableStateOf(false) }
    val reason = remember { mutableStateOf("") }
    val additional = remember { mutableStateOf("") }
    val saleNote = remember { mutableStateOf("") }
    val productQuery = remember { mutableStateOf("") }
    val tagSilaturahim = remember { mutableStateOf(false) }
    val requestId = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val lastInvoice = remember { mutableIntStateOf(0) }
    val stores = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val storeQuery = remember { mutableStateOf("") }
    // 1-based page of the store search; page 1 replaces the list and higher pages append to it.
    val page = remember { mutableIntStateOf(1) }
    val hasMore = remember { mutableStateOf(false) }
    val storesLoading = remember { mutableStateOf(false) }
    // True while a send is running; it disables the send buttons.
    val sending = remember { mutableStateOf(false) }

    // Restarts whenever the query or the page changes, cancelling an unfinished load. Example:
    // query "ab" at page 2 appends page 2 of "ab" to the page-1 results.
    LaunchedEffect(storeQuery.value, page.intValue) {
        storesLoading.value = true
        try {
            val response = api.get("visit/stores", mapOf("q" to storeQuery.value, "page" to page.intValue.toString()))
            val more = response.optJSONArray("stores")?.asObjects().orEmpty()
            stores.value = if (page.intValue == 1) more else stores.value + more
            // Only an explicit true has_more shows the load-more button; a missing pagination
            // object hides it.
            hasMore.value = response.optJSONObject("pagination")?.optBoolean("has_more") == true
        } catch (e: Exception) {
            error.value = e.message ?: "Daftar toko gagal dimuat."
        } finally {
            storesLoading.value = false
        }
    }
    // Runs when the chosen store changes; a null choice loads nothing, and a load still running
    // for a previous store is cancelled.
    LaunchedEffect(chosen.value) {
        val store = chosen.value ?: return@LaunchedEffect
        try {
            products.value = api.get("visit/products", mapOf("store_id" to store.optInt("id").toString())).optJSONArray("products")?.asObjects().orEmpty()
        } catch (e: Exception) {
            error.value = e.message ?: "Produk gagal dimuat."
        }
    }

    Column(Modifier.fillMaxSize()) {
        // The error strip sits above both the store list and the visit screen.
        error.value?.let { ErrorStrip(it) { error.value = null } }
        val store = chosen.value
        if (store == null) {
            LazyColumn(
                Modifier.fillMaxSize().padding(horizontal = 16.dp),
                contentPadding = PaddingValues(vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Typing resets page to 1 in the same step, so every new search starts from the
                // first page.
                item { VisitSearchField(storeQuery.value, "Cari toko...") { storeQuery.value = it; page.intValue = 1 } }
                // Without a shift only this hint appears; stores can still be chosen, and a visit
                // is then posted with shift_id 0.
                if (shift == null) item { Text("Mulai shift di menu Absensi sebelum berkunjung.", color = Muted) }
                items(stores.value, key = { it.optInt("id") }) { candidate ->
                    Card(
                        onClick = StoreSelection(
                            candidate, chosen, products, quantities, manualPrices, priceSources, mode, showCart, reason, additional,
                            saleNote, productQuery, tagSilaturahim, requestId, error, message, lastInvoice
                        ),
                        colors = CardDefaults.cardColors(containerColor = Color.White),
                        shape = RoundedCornerShape(18.dp)
                    ) { VisitPageStoreContent(candidate) }
                }
                if (hasMore.value) item { VisitPageLoadMoreButton(storesLoading, page) }
            }
            // Ends the column here, so nothing of the visit screen is composed without a store.
            return@Column
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(store.optText("name"), color = Navy, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Text(store.optText("address"), color = Muted, maxLines = 1, style = MaterialTheme.typography.bodySmall)
            }
            // Going back to the list keeps the cart holders; only a new selection resets them.
            TextButton(onClick = { chosen.value = null }) { Text("Ganti toko") }
        }
        // A non-null message means the visit was sent; this result view replaces the form until
        // another store is chosen.
        val done = message.value
        if (done != null) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(done, color = Teal, fontWeight = FontWeight.Bold)
                // Invoice buttons appear only when the backend reported an invoice for this visit.
                if (lastInvoice.intValue != 0) InvoiceActions(api, activity, printer, lastInvoice, error)
                Button(onClick = { chosen.value = null }, colors = ButtonDefaults.buttonColors(containerColor = Teal)) { Text("Kunjungan berikutnya") }
            }
            return@Column
        }
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for ((key, label) in listOf("sale" to "Penjualan", "reason" to "Tanpa penjualan")) {
                FilterChip(
                    selected = mode.value == key, onClick = { mode.value = key }, label = { Text(label) }, shape = CircleShape,
                    colors = FilterChipDefaults.filterChipColors(selectedContainerColor = Mint, selectedLabelColor = Teal)
                )
            }
        }
        // The cart is the loaded products with a quantity above 0, in catalog order, rebuilt on
        // every recomposition.
        val cart = products.value.filter { (quantities.value[it.optInt("id")] ?: 0) > 0 }
        // Shared by the reason button and the cart's send button; the lambda ends in Unit so it
        // fits an onClick of type () -> Unit.
        val send = {
            scope.launch {
                sending.value = true
                try {
                    // The fix comes first, so if no location can be had, nothing is posted.
                    val location = requireCurrentLocation(activity)
                    val sale = mode.value == "sale"
                    val lines = JSONArray()
                    // Lines are built only in sale mode; a visit without a sale posts an empty
                    // items array.
                    if (sale) cart.forEach { product ->
                        val id = product.optInt("id")
                        // Each line carries the price as computed now from its chosen source, plus
                        // that source, which defaults to retail.
                        lines.put(JSONObject().put("product_id", id).put("qty", quantities.value[id] ?: 0)
                            .put("price", visitPagePriceOf(priceSources, manualPrices, product)).put("price_source", priceSources.value[id] ?: "retail"))
                    }
                    // Fields belonging to the other mode are sent empty or false: reason and
                    // additional only without a sale, note and silaturahim only with one.
                    val response = api.post(
                        "visit",
                        JSONObject().put("request_id", requestId.value).put("store_id", store.optInt("id")).put("shift_id", shift?.optInt("id") ?: 0)
                            .put("lat", location.latitude).put("lng", location.longitude).put("accuracy", location.accuracy.toDouble())
                            .put("mode", mode.value).put("reason", if (sale) "" else reason.value).put("additional", if (sale) "" else additional.value)
                            .put("note", if (sale) saleNote.value else "").put("silaturahim", sale && tagSilaturahim.value).put("items", lines)
                    )
                    // visit_id counts as an invoice only when has_invoice is true; otherwise 0
                    // hides the invoice actions.
                    lastInvoice.intValue = if (response.optBoolean("has_invoice")) response.optInt("visit_id") else 0
                    message.value = response.optString("message", "Kunjungan tersimpan.")
                    // onDone runs before any automatic print, so a print failure shows in error
                    // while the visit stays recorded and the result view stays.
                    onDone()
                    if (lastInvoice.intValue != 0 && printer.autoPrint) printInvoiceReceipt(api, printer, lastInvoice.intValue)
                } catch (e: Exception) {
                    // On failure message stays null, so the form remains with its cart and the
                    // same requestId for a resend.
                    error.value = e.message ?: "Kunjungan gagal dikirim."
                } finally {
                    sending.value = false
                }
            }
            Unit
        }
        // Reason mode has its own list and button and returns early, so the catalog, the cart and
        // the checkout bar are not shown.
        if (mode.value == "reason") {
            LazyColumn(Modifier.weight(1f).padding(horizontal = 16.dp), contentPadding = PaddingValues(vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                item {
                    PageCard {
                        Column {
                            for (option in VisitReasons) {
                                Column(Modifier.clickable(onClick = VisitReasonClick(option, reason))) {
                                    with(VisitOptionContent(reason.value == option.first, option, reason)) { Content() }
                                }
                            }
                        }
                    }
                }
                item { Column { ReasonVisibilitySection(this, reason, additional) } }
            }
            // Enabled only once a reason is picked and no send is running.
            Button(
                onClick = send, enabled = reason.value.isNotBlank() && !sending.value,
                modifier = Modifier.fillMaxWidth().padding(16.dp), colors = ButtonDefaults.buttonColors(containerColor = Teal)
            ) { Text("Kirim kunjungan") }
            return@Column
        }
        // The cart view lists only products in the cart, while the catalog view lists every loaded
        // product matching the query.
        if (showCart.value) {
            LazyColumn(Modifier.weight(1f).padding(horizontal = 16.dp), contentPadding = PaddingValues(vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                item { TextButton(onClick = { showCart.value = false }) { Text("Tambah produk") } }
                items(cart, key = { it.optInt("id") }) { product ->
                    val id = product.optInt("id")
                    PageCard {
                        VisitItemContent(product.optInt("stock"), id, priceSources.value[id] ?: "retail", product, quantities, quantities.value[id] ?: 0, priceSources, manualPrices)()
                    }
                }
                item { with(VisitPageItemContent(tagSilaturahim, chosen, saleNote)) { invoke() } }
            }
        } else {
            val query = productQuery.value.trim()
            // A blank query shows every product; otherwise a product matches when its name or code
            // contains the trimmed query, ignoring case.
            val shown = products.value.filter { query.isEmpty() || it.optText("name").contains(query, true) || it.optText("code").contains(query, true) }
            LazyVerticalGrid(
                GridCells.Adaptive(150.dp), Modifier.weight(1f).padding(horizontal = 16.dp),
                contentPadding = PaddingValues(vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                item(span = { GridItemSpan(maxLineSpan) }) { ProductCatalogHeader(productQuery, shown) }
                items(shown, key = { it.optInt("id") }) { product ->
                    val id = product.optInt("id")
                    val qty = quantities.value[id] ?: 0
                    // Each tap adds one pack, up to the product's stock; at stock, or for a stock
                    // of 0, further taps are ignored.
                    Card(
                        onClick = { if (qty < product.optInt("stock")) quantities.value = quantities.value + (id to qty + 1) },
                        colors = CardDefaults.cardColors(containerColor = if (qty > 0) Mint else Color.White), shape = RoundedCornerShape(16.dp)
                    ) {
                        Column(Modifier.padding(12.dp)) {
                            Text(product.optText("name"), color = Navy, fontWeight = FontWeight.Bold, maxLines = 2)
                            Text("Stok ${product.optInt("stock")} Pack", color = Muted, style = MaterialTheme.typography.labelSmall)
                            // Shows the unit price from the product's current source, so a change
                            // of source or manual price shows here too.
                            Text(rupiah(visitPagePriceOf(priceSources, manualPrices, product)), color = Teal, style = MaterialTheme.typography.labelMedium)
                            if (qty > 0) Text("Di keranjang: $qty", color = Ink, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
        }
        // Example: 3 packs at 12000 and 2 at 5000 give 46000.
        val total = cart.sumOf { (quantities.value[it.optInt("id")] ?: 0) * visitPagePriceOf(priceSources, manualPrices, it) }
        BoxWithConstraints(Modifier.fillMaxWidth().background(Color.White).padding(14.dp)) {
            // In the cart view the bar sends the sale and is disabled while sending; in the
            // catalog it opens the cart. Both need a non-empty cart.
            if (showCart.value) VisitCheckoutBarContent("Total belanja", rupiah(total), send, cart.isNotEmpty() && !sending.value, Icons.Rounded.Send, "Kirim penjualan")(this)
            else VisitCheckoutBarContent("Keranjang ${cart.size} produk", rupiah(total), { showCart.value = true }, cart.isNotEmpty(), Icons.Rounded.ShoppingCart, "Lihat keranjang")(this)
        }
    }
}
