/*
 * The route tab: today's travel of the open shift in time order, the points that tracking sent and
 * the visits made, each of which opens in a map app.
 */
package com.valdavex.sales

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PinDrop
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
internal fun RoutesPage(api: DD9Api) {
    val context = LocalContext.current
    // Null means not loaded yet. The "no travel" notice shows only after a load that returned no
    // stops.
    val stops = remember { mutableStateOf<List<JSONObject>?>(null) }
    val error = remember { mutableStateOf("") }
    // The route loads once per entry into the tab, and a failed load is not retried.
    LaunchedEffect(Unit) {
        try {
            // A missing "stops" array gives an empty list, and entries that are not objects are
            // skipped.
            stops.value = api.get("route").optJSONArray("stops")?.asObjects().orEmpty()
        } catch (e: Exception) {
            error.value = e.message ?: "Rute gagal dimuat."
        }
    }
    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 16.dp),
        contentPadding = PaddingValues(vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Closing the strip clears the message only.
        if (error.value.isNotBlank()) item { ErrorStrip(error.value) { error.value = "" } }
        item { Text("Perjalanan hari ini", color = Navy, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium) }
        if (stops.value?.isEmpty() == true) item { Text("Belum ada perjalanan yang tercatat untuk shift hari ini.", color = Muted) }
        items(stops.value.orEmpty()) { stop ->
            val visit = stop.optText("kind") == "visit"
            PageCard {
                Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(if (visit) Icons.Rounded.Storefront else Icons.Rounded.PinDrop, null, tint = if (visit) Teal else Muted)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        // A visit shows its store name, while a point shows a fixed label whatever
                        // its data holds.
                        Text(if (visit) stop.optText("store_name") else "Titik lokasi", color = Ink, fontWeight = FontWeight.Bold)
                        // Blank parts are dropped before joining, so a stop with time "08:15" and
                        // no outcome shows just "08:15", and one with neither shows an empty line.
                        Text(listOf(stop.optText("time"), stop.optText("outcome")).filter { it.isNotBlank() }.joinToString(" • "), color = Muted, style = MaterialTheme.typography.bodySmall)
                    }
                    TextButton(onClick = {
                        runCatching { context.startActivity(MapRouting.mapIntentFor(stop.optDouble("lat"), stop.optDouble("lng"))) }
                            .onFailure { context.toast("Gagal membuka peta: ${it.localizedMessage}") }
                    }) { Text("Peta") }
                }
            }
        }
    }
}
