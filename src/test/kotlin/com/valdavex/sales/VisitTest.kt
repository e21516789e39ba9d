/*
 * Robolectric UI tests of the visit flow, driven through Compose semantics: picking a store from a
 * paged, searchable list, recording a visit with or without a sale, the cart's stock cap and price
 * choices, and the invoice as PDF, WhatsApp link and printer bytes. Each test acts through the
 * screen and waits for its confirmation text before reading results back from the backend with
 * call, so it never reads state the screen has not yet saved. Started activities are taken from
 * the application shadow one at a time.
 */
package com.valdavex.sales

import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class VisitTest : AppTest() {
    private fun choose(store: String) {
        click("Kunjungan")
        click(store)
        // The catalog's "N tersedia" count shows that the products have loaded, so callers can
        // click product names right after this.
        waitFor("tersedia", substring = true)
    }

    /**
     * Reads the catalog fresh on each call, so the stock it shows is the stock after any sale;
     * first throws if no product has that id.
     */
    private fun product(id: Int) = call("visit/products").getJSONArray("products").let { all -> (0 until all.length()).map { all.getJSONObject(it) }.first { it.getInt("id") == id } }

    private fun addToCart(name: String, times: Int) = repeat(times) { click(name) }

    @Test
    fun storesComePageByPageAndBySearchThenTheCatalogLoads() {
        click("Kunjungan")
        waitFor("Toko Berkah")
        // The first page must not yet hold this store; it appears only after "Muat lagi".
        assertEquals(0, compose.onAllNodesWithText("Minimarket Sejahtera").fetchSemanticsNodes().size)
        compose.onAllNodesWithText("BARU").fetchSemanticsNodes().isNotEmpty().let(::assertTrue)
        click("Muat lagi")
        waitFor("Minimarket Sejahtera")
        compose.onNodeWithText("Cari toko...").performTextInput("berkah")
        // Typing "berkah" must filter the list until a store that does not match is gone.
        compose.waitUntil(WAIT) { compose.onAllNodesWithText("Toko Maju Jaya").fetchSemanticsNodes().isEmpty() }
        click("Toko Berkah")
        waitFor("4 tersedia")
        compose.onNodeWithText("Beras Premium 5 kg").assertExists()
    }

    @Test
    fun aVisitWithoutASaleSendsItsReason() {
        grantLocation(); fix()
        choose("Warung Bu Tini")
        click("Tanpa penjualan")
        // Sending stays disabled until a reason is picked, and "Lainnya" needs its text too.
        compose.onNodeWithText("Kirim kunjungan").assertIsNotEnabled()
        click("Lainnya")
        waitFor("Alasan lainnya")
        compose.onNodeWithText("Alasan lainnya").performTextInput("Pemilik sedang sakit")
        click("Kirim kunjungan")
        waitFor("Kunjungan tersimpan.")
        // Index 0 is expected to be the visit just sent, so history must list the newest visit
        // first.
        val visit = call("history").getJSONArray("visits").getJSONObject(0)
        assertEquals("Tanpa penjualan", visit.getString("outcome"))
        assertEquals("Pemilik sedang sakit", visit.getString("note"))
    }

    @Test
    fun cartKeepsToStockAndPricesFollowTheirSource() {
        choose("Toko Maju Jaya")
        compose.onNodeWithText("Lihat keranjang").assertIsNotEnabled()
        addToCart("Minyak Goreng 1 L", 6)
        // Six clicks give only 5, so the cart stops at the stock of this product.
        waitFor("Di keranjang: 5")
        click("Lihat keranjang")
        // 5 × 18.500 = 92.500; after one "Kurangi", 4 × 18.500 = 74.000.
        waitFor("Rp 92.500")
        compose.onNodeWithContentDescription("Kurangi").performClick()
        waitFor("Rp 74.000")
        click("Harga Retail")
        click("Harga Distributor")
        // The distributor price is 68.000 / 4 = 17.000 each.
        waitFor("Rp 68.000")
        click("Harga Distributor")
        click("Harga Manual")
        // The second node with this text gets the input. "015000" must read as 15.000 (the leading
        // zero dropped), giving 4 × 15.000 = 60.000.
        compose.onAllNodes(hasText("Harga Manual"))[1].performTextInput("015000")
        waitFor("Rp 60.000")
        compose.onNodeWithText("15.000").assertExists()
        compose.onNodeWithContentDescription("Hapus").performClick()
        // Once the line is deleted the cart is empty, so sending is disabled again.
        compose.onNodeWithText("Kirim penjualan").assertIsNotEnabled()
    }

    @Test
    fun aSaleIsRecordedOnceAndItsInvoiceOpensAsPdfAndWhatsApp() {
        grantLocation(); fix()
        choose("Toko Maju Jaya")
        addToCart("Beras Premium 5 kg", 2)
        click("Lihat keranjang")
        compose.onNodeWithText("Kirim penjualan").assertIsEnabled()
        click("Kirim penjualan")
        waitFor("Penjualan tersimpan. Nota INV-", substring = true)
        // Two units sold leave 38, one deduction of 2. The invoice below shows Rp 156.000, that is
        // 78.000 each.
        assertEquals(38, product(1).getInt("stock"))
        click("Cetak")
        waitFor("Printer belum dipilih. Atur di menu Printer.")
        click("PDF")
        compose.waitUntil(WAIT) { shadowOf(app).peekNextStartedActivity() != null }
        // nextStartedActivity removes the activity it returns, so the wait before WhatsApp sees
        // only the newly started one.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity.action)
        // single() needs exactly one file there. readText works because the PdfDocument shadow
        // writes each page's drawn texts as plain lines.
        val pdf = File(app.cacheDir, "dd9_docs").listFiles()!!.single().readText()
        assertTrue(pdf.contains("INVOICE PENJUALAN") && pdf.contains("BRS-05 - Beras Premium 5 kg") && pdf.contains("Rp 156.000"))
        click("WhatsApp")
        compose.waitUntil(WAIT) { shadowOf(app).peekNextStartedActivity() != null }
        val whatsApp = shadowOf(app).nextStartedActivity.data!!
        assertEquals("/6281234567890", whatsApp.path)
        assertTrue(whatsApp.getQueryParameter("text")!!.contains("*TOTAL AKHIR : Rp 156.000*"))
    }

    @Test
    fun aWhatsAppInvoiceCountsAnItemWithoutAPriceAsZero() {
        val items = JSONArray().put(JSONObject().put("name", "Beras").put("qty", 2).put("price", 10000)).put(JSONObject().put("name", "Gula").put("qty", 1))
        PdfHelper.sendInvoiceWhatsApp(app, JSONObject().put("store_phone", "081234567890"), items)
        val text = shadowOf(app).nextStartedActivity.data!!.getQueryParameter("text")!!
        // Beras gives 2 × 10.000 = 20.000, and Gula has no price so it adds 0, leaving both totals
        // at 20.000.
        assertTrue(text.contains("Total invoice : *Rp 20.000*") && text.contains("*TOTAL AKHIR : Rp 20.000*"))
    }

    @Test
    fun sendingTheSameVisitTwiceRecordsItOnce() {
        val visit = JSONObject().put("request_id", "r-1").put("store_id", 1).put("mode", "sale")
            .put("items", JSONArray().put(JSONObject().put("product_id", 3).put("qty", 2).put("price", 17000)))
        val first = call("visit", visit).getInt("visit_id")
        // The same request_id must return the same visit_id rather than create a second visit.
        assertEquals(first, call("visit", visit).getInt("visit_id"))
        // Stock shows only one deduction of 2, and history holds one visit.
        assertEquals(58, product(3).getInt("stock"))
        assertEquals(1, call("history").getJSONArray("visits").length())
    }

    @Test
    fun autoPrintSendsTheInvoiceToThePairedPrinter() {
        grantLocation(); fix()
        val device = pairPrinter()
        ReceiptPrinter(app).autoPrint = true
        choose("Toko Maju Jaya")
        addToCart("Gula Pasir 1 kg", 1)
        click("Lihat keranjang")
        click("Kirim penjualan")
        waitFor("Penjualan tersimpan. Nota INV-", substring = true)
        val socket = device.createRfcommSocketToServiceRecord(java.util.UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        val sent = drain(shadowOf(socket).outputStreamSink)
        // Waits until more than 1000 bytes have reached the socket, so a whole invoice has been
        // sent, not just its first bytes.
        compose.waitUntil(WAIT) { sent.size() > 1000 }
        assertEquals(listOf<Byte>(0x1B, 0x40), sent.toByteArray().take(2))
    }
}
