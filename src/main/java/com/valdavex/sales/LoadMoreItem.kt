/*
 * Renders a full-width button that fetches the next page of the sales visit report and appends it
 * to the shared list. The click handler builds parameters from the filter states and nextPage,
 * calls the report endpoint, merges new visits by id, updates hasMore and then advances the page.
 * loadMoreBusy is both the re-entry guard and the source of the button's disabled state and
 * spinner, so every outcome clears it.
 */
package com.valdavex.sales

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun LazyItemScope.LoadMoreItem(
    scope: CoroutineScope,
    api: DD9Api,
    loadMoreBusy: MutableState<Boolean>,
    nextPage: MutableIntState,
    start: MutableState<String>,
    end: MutableState<String>,
    status: MutableState<String>,
    storeId: MutableIntState,
    entries: MutableState<List<JSONObject>>,
    hasMore: MutableState<Boolean>,
    error: MutableState<String>,
) {
                            // The lambda is rebuilt only when scope or api change; it reads the
                            // other holders' .value at call time, so it sees current values while
                            // the same holder objects are passed.
                            val onClick = remember(scope, api) {
                                {
                                    // Stops a quick second tap from launching an overlapping
                                    // request before recomposition disables the button.
                                    if (!loadMoreBusy.value) {
                                        loadMoreBusy.value = true
                                        scope.launch {
                                            try {
                                                // nextPage is incremented only after a successful
                                                // response, so a failed load requests the same page
                                                // again on the next tap.
                                                val params = salesReportParameters(
                                                    start, end, status, storeId, nextPage.intValue)
                                                val response = api.get("report", params)
                                                val more = response.optJSONArray("visits")?.asObjects()
                                                    ?: emptyList()
                                                // distinctBy keeps the first entry per id, so
                                                // already shown visits win over repeats; entries
                                                // without an id all map to 0 and collapse into one.
                                                entries.value =
                                                    (entries.value + more).distinctBy { it.optInt("id") }
                                                // A missing pagination object or has_more flag gives
                                                // false.
                                                hasMore.value = response.optJSONObject("pagination")
                                                    ?.optBoolean("has_more") == true
                                                nextPage.intValue++
                                            } catch (e: Exception) {
                                                // Catches request failures; the fallback text
                                                // covers exceptions without a message.
                                                error.value = e.message ?: "Gagal memuat berikutnya."
                                            } finally {
                                                loadMoreBusy.value = false
                                            }
                                        }
                                    }
                                }
                            }
                            OutlinedButton(
                                onClick = onClick,
                                enabled = !loadMoreBusy.value,
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(15.dp),
                            ) {
                                if (loadMoreBusy.value) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(18.dp),
                                        strokeWidth = 2.dp,
                                    )
                                } else {
                                    Icon(Icons.Rounded.ExpandMore, null, Modifier.size(19.dp))
                                }
                                Spacer(Modifier.width(7.dp))
                                Text(if (loadMoreBusy.value) "Memuat..." else "Muat kunjungan berikutnya")
                            }
}
