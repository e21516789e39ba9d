/*
 * A no-argument callback that selects a visit and discards the invoice and lines belonging to the
 * previous selection.
 */
package com.valdavex.sales

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class HistoryPageClearSelection(
  private val visit: JSONObject?,
  private val selected: MutableState<JSONObject?>,
  private val invoice: MutableState<JSONObject?>,
  private val lines: MutableState<List<JSONObject>>
) : () -> Unit {
  override fun invoke() {
    // A null visit clears the selection entirely.
    selected.value = visit
    invoice.value = null
    lines.value = emptyList()
  }
}
