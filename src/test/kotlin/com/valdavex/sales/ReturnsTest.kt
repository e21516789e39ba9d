/*
 * Covers returns: a visit with two sold lines is opened in the returns screen. The tests then
 * check the quantity limits, the required choices, how a sent return appears on the order, the
 * invoice and its PDF, and the backend's own quantity limit.
 */
package com.valdavex.sales

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ReturnsTest : AppTest() {
    private fun chooseLine() {
        // The line chosen below has 3 packs returnable, which bounds every quantity in these
        // tests.
        visit(1, 1 to 3, 3 to 2)
        click("Retur")
        click("INV-", substring = true)
        click("Beras Premium 5 kg")
        waitFor("Detail pengembalian")
    }

    @Test
    fun quantityAndChoicesAreCheckedBeforeSending() {
        chooseLine()
        compose.onNodeWithText("Bisa diretur 3 dari 3 Pack").assertExists()
        compose.onNodeWithText("Jumlah (Packs) • maks 3").performTextInput("5")
        // 5 is above the maximum of 3, so the range message shows.
        waitFor("Jumlah harus 1–3 Pack.")
        click("Kirim retur")
        compose.onNodeWithText("5").performTextClearance()
        compose.onNodeWithText("Jumlah (Packs) • maks 3").performTextInput("2")
        // Two packs are estimated at Rp 156.000, which is Rp 78.000 per pack.
        waitFor("Estimasi kredit retur: Rp 156.000")
        click("Kirim retur")
        // A valid quantity still needs a condition and a settlement before the return can be sent.
        waitFor("Pilih kondisi barang dan penyelesaian.")
    }

    @Test
    fun aReturnIsSentAndShownOnTheOrderAndItsInvoice() {
        chooseLine()
        compose.onNodeWithText("Jumlah (Packs) • maks 3").performTextInput("2")
        click("Rusak")
        click("Kredit retur")
        click("Kirim retur")
        waitFor("Retur RET-1 terkirim, menunggu persetujuan.")
        // The returnable amount drops from 3 to 1 once 2 are sent, even while the return awaits
        // approval.
        waitFor("Bisa diretur 1 dari 3 Pack")
        compose.onNodeWithText("RET-1 • Beras Premium 5 kg • 2 Pack • Menunggu persetujuan").assertExists()
        val invoice = call("invoice", params = mapOf("visit_id" to "1")).getJSONObject("invoice")
        // The backend invoice carries the return as a credit of 156000.
        assertEquals(156000.0, invoice.getDouble("credit"), 0.0)
        PdfHelper.generateAndOpenInvoicePdf(app, invoice, call("invoice", params = mapOf("visit_id" to "1")).getJSONArray("items"))
        // single() requires the PDF call to leave exactly one file in the folder.
        val pdf = File(app.cacheDir, "dd9_docs").listFiles()!!.single().readText()
        assertTrue(pdf.contains("RIWAYAT RETUR") && pdf.contains("RET-1 | Beras Premium 5 kg | 2 Pack") && pdf.contains("Rp 156.000"))
    }

    @Test
    fun theBackendRefusesMoreThanRemains() {
        visit(1, 1 to 3)
        val more = JSONObject().put("sales_order_id", 1).put("line_id", 1).put("qty", 4).put("condition", "good").put("settlement", "replace")
        val refused = runCatching { call("returns/create", more) }.exceptionOrNull()
        assertEquals("Jumlah retur melebihi sisa yang bisa diretur (3 Pack).", refused?.message)
    }
}
