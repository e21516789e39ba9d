/*
 * Fetches the invoice for the visit id held in lastInvoice and passes its "invoice" object and
 * "items" array to PdfHelper, which builds and opens the PDF.
 */
package com.valdavex.sales

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun printInvoicePdf(
    api: DD9Api,
    activity: MainActivity,
    lastInvoice: MutableIntState,
    error: MutableState<String?>,
) {
    try {
        val response = api.get("invoice", mapOf("visit_id" to lastInvoice.intValue.toString()))
        PdfHelper.generateAndOpenInvoicePdf(
            activity,
            response.getJSONObject("invoice"),
            response.getJSONArray("items"),
        )
    } catch (e: Exception) {
        // Exceptions that carry no message fall back to a fixed text.
        error.value = e.message ?: "Cetak PDF nota gagal."
    }
}
