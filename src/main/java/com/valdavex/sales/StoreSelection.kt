/*
 * Wraps one store together with the visit page's state holders, so the selection can be passed
 * anywhere a no-argument function is expected. Calling it forwards every holder, then the store,
 * to selectStore, which then works on the same state objects the page reads.
 */
package com.valdavex.sales

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Click handler that selects the given store on the visit page.
internal class StoreSelection(
    private val store: JSONObject,
    private val chosen: MutableState<JSONObject?>,
    private val products: MutableState<List<JSONObject>>,
    private val quantities: MutableState<Map<Int, Int>>,
    private val manualPrices: MutableState<Map<Int, String>>,
    private val priceSources: MutableState<Map<Int, String>>,
    private val mode: MutableState<String>,
    private val showCart: MutableState<Boolean>,
    private val reason: MutableState<String>,
    private val additional: MutableState<String>,
    private val saleNote: MutableState<String>,
    private val productQuery: MutableState<String>,
    private val tagSilaturahim: MutableState<Boolean>,
    private val requestId: MutableState<String>,
    private val error: MutableState<String?>,
    private val message: MutableState<String?>,
    private val lastInvoice: MutableIntState,
) : () -> Unit {
    /**
     * Each call reuses the store and state holders captured at construction, so repeated clicks
     * select the same store again.
     */
    override fun invoke() {
        // Arguments follow selectStore's parameter order, with the store last rather than first as
        // in the constructor.
        selectStore(
            chosen,
            products,
            quantities,
            manualPrices,
            priceSources,
            mode,
            showCart,
            reason,
            additional,
            saleNote,
            productQuery,
            tagSilaturahim,
            requestId,
            error,
            message,
            lastInvoice,
            store,
        )
    }
}
