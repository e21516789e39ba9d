/*
 * Fetches the selected visit's invoice and items into the given states, or stores an error text if
 * anything throws.
 */
package com.valdavex.sales

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun loadInvoice(
    api: DD9Api,
    selected: MutableState<JSONObject?>,
    invoice: MutableState<JSONObject?>,
    lines: MutableState<List<JSONObject>>,
    error: MutableState<String?>,
) {
    try {
        // A null selection throws here and is caught below, so it only sets the error state.
        val id = selected.value!!.optInt("id")
        val response = api.get("invoice", mapOf("visit_id" to id.toString()))
        invoice.value = response.optJSONObject("invoice")
        // A missing items array yields an empty list.
        lines.value = response.optJSONArray("items")?.asObjects() ?: emptyList()
    } catch (exception: Exception) {
        error.value = exception.message ?: "Nota gagal dimuat."
    }
}
