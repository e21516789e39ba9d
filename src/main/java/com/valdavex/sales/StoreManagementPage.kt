/*
 * The stores tab: the salesman's stores as cards with their actions (StoreManagementBoxContent),
 * the edit form (which takes the page while open), the GPS point taken through
 * requireCurrentLocation and the confirmation of a status change. Every change is saved to the
 * backend and the list is loaded again.
 */
package com.valdavex.sales

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import org.json.JSONObject

/** gpsInfo holds this while a fix is being taken for the form. */
internal const val GPS_LOCATING = "Mengambil titik GPS..."

/** Fills the form holders from the store and opens the form. */
internal fun editStoreAction(
    store: JSONObject, editId: MutableIntState, name: MutableState<String>, address: MutableState<String>,
    phone: MutableState<String>, tier: MutableState<String>, latitude: MutableState<String>, longitude: MutableState<String>,
    gpsInfo: MutableState<String>, error: MutableState<String>, editing: MutableState<Boolean>
): () -> Unit = {
    editId.intValue = store.optInt("id")
    name.value = store.optText("name")
    address.value = store.optText("address")
    phone.value = store.optText("phone")
    tier.value = store.optText("tier")
    latitude.value = store.optText("latitude")
    longitude.value = store.optText("longitude")
    gpsInfo.value = ""
    error.value = ""
    editing.value = true
}

/** Opens the form like editStoreAction and starts taking the current location for its point. */
internal fun pinLocationAction(
    store: JSONObject, editId: MutableIntState, name: MutableState<String>, address: MutableState<String>,
    phone: MutableState<String>, tier: MutableState<String>, latitude: MutableState<String>, longitude: MutableState<String>,
    gpsInfo: MutableState<String>, error: MutableState<String>, editing: MutableState<Boolean>
): () -> Unit = {
    editStoreAction(store, editId, name, address, phone, tier, latitude, longitude, gpsInfo, error, editing)()
    gpsInfo.value = GPS_LOCATING
}

/** Puts the store up for the status confirmation. */
internal fun toggleStatusAction(store: JSONObject, pendingStatus: MutableState<JSONObject?>): () -> Unit = { pendingStatus.value = store }

/**
 * All form holders live here and are handed, with pendingStatus, to StoreManagementBoxContent;
 * editId is the id posted with stores/save, so it must come from a store before the form is saved.
 */
@Composable
internal fun StoreManagementPage(api: DD9Api, activity: MainActivity, onOpen: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val stores = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val reload = remember { mutableIntStateOf(0) }
    val editId = remember { mutableIntStateOf(0) }
    val name = remember { mutableStateOf("") }
    val address = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val tier = remember { mutableStateOf("") }
    val latitude = remember { mutableStateOf("") }
    val longitude = remember { mutableStateOf("") }
    // gpsInfo is both a note and a flag: GPS_LOCATING means a fix is being taken, other non-blank
    // text is the result shown under the button, and blank means neither.
    val gpsInfo = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val editing = remember { mutableStateOf(false) }
    // A non-null store here opens the status confirmation dialog; it holds the store object as it
    // was listed when the action was taken.
    val pendingStatus = remember { mutableStateOf<JSONObject?>(null) }
    // Runs on first composition and after each reload increment; a failure keeps the previous list
    // and sets error.
    LaunchedEffect(reload.intValue) {
        try {
            stores.value = api.get("stores").optJSONArray("stores")?.asObjects().orEmpty()
        } catch (e: Exception) {
            error.value = e.message ?: "Daftar toko gagal dimuat."
        }
    }
    // This effect enters composition when gpsInfo becomes GPS_LOCATING and leaves when the fix
    // writes a result or clears it, so each new request starts a fresh run. It sits above the
    // editing branch, so it keeps running whether the form or the list is shown. Example: an
    // accuracy of 12.6 m shows as "13 m".
    if (gpsInfo.value == GPS_LOCATING) LaunchedEffect(Unit) {
        try {
            val fix = requireCurrentLocation(activity)
            // Coordinates are kept as text because the form fields edit them as text; they are
            // posted exactly as typed or as filled here.
            latitude.value = fix.latitude.toString()
            longitude.value = fix.longitude.toString()
            gpsInfo.value = "Titik GPS terisi, akurasi ${fix.accuracy.roundToInt()} m."
        } catch (e: Exception) {
            // On failure the GPS note is cleared, which enables the button again, and the message
            // goes to error, shown at the top of the form.
            gpsInfo.value = ""
            error.value = e.message ?: "Lokasi gagal diambil."
        }
    }
    // While the form is open the function returns at the end of this branch, so neither the list
    // nor the status dialog is composed.
    if (editing.value) {
        // The form takes the page while it is open.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Ubah data toko", color = Navy, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            if (error.value.isNotBlank()) Text(error.value, color = Color(0xFFBD3A34))
            // Each pair binds a label to its holder, and each field writes straight into that
            // holder.
            for ((label, holder) in listOf("Nama toko" to name, "Alamat" to address, "Telepon" to phone, "Tier" to tier, "Latitude" to latitude, "Longitude" to longitude)) {
                OutlinedTextField(holder.value, { holder.value = it }, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true)
            }
            // Disabled while a fix is in progress, so a second tap cannot restart it; the old
            // error is cleared first.
            OutlinedButton(onClick = { error.value = ""; gpsInfo.value = GPS_LOCATING }, enabled = gpsInfo.value != GPS_LOCATING) { Text("Ambil titik GPS") }
            if (gpsInfo.value.isNotBlank()) Text(gpsInfo.value, color = Teal, style = MaterialTheme.typography.bodySmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Cancel only closes the form; the holders keep the edited values until the next
                // opening of the form overwrites them.
                TextButton(onClick = { editing.value = false }) { Text("Batal") }
                Button(onClick = {
                    scope.launch {
                        try {
                            api.post("stores/save", JSONObject().put("id", editId.intValue).put("name", name.value).put("address", address.value)
                                .put("phone", phone.value).put("tier", tier.value).put("latitude", latitude.value).put("longitude", longitude.value))
                            // The form closes and the list reloads only after a successful save;
                            // on failure it stays open with the error shown above the fields.
                            editing.value = false
                            reload.intValue++
                        } catch (e: Exception) {
                            error.value = e.message ?: "Toko gagal disimpan."
                        }
                    }
                }, colors = ButtonDefaults.buttonColors(containerColor = Teal)) { Text("Simpan") }
            }
        }
        return
    }
    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 16.dp),
        contentPadding = PaddingValues(vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Dismissing the strip clears the error.
        if (error.value.isNotBlank()) item { ErrorStrip(error.value) { error.value = "" } }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Toko saya (${stores.value.size})", Modifier.weight(1f), color = Navy, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                // Passes "visit" to onOpen; the tab change itself is done by the caller.
                TextButton(onClick = { onOpen("visit") }) { Text("Mulai kunjungan") }
            }
        }
        // Store ids are the item keys, so they must be unique within the list.
        items(stores.value, key = { it.optInt("id") }) { store ->
            val lat = store.optDouble("latitude")
            val lng = store.optDouble("longitude")
            // org.json's optDouble gives NaN for a missing or unparsable value, and NaN fails both
            // range checks, so a store without coordinates has no point; 0.0, 0.0 still counts as
            // one.
            val hasPoint = lat in -90.0..90.0 && lng in -180.0..180.0
            val active = store.optBoolean("active")
            PageCard {
                Column(Modifier.padding(15.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(store.optText("name"), color = Ink, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                            Text(store.optText("tier"), color = Muted, style = MaterialTheme.typography.labelMedium)
                        }
                        StatusPill(active)
                    }
                    Text(store.optText("address").ifBlank { "Alamat belum dicatat" }, color = Muted, style = MaterialTheme.typography.bodySmall)
                    if (store.optText("phone").isNotBlank()) Text(store.optText("phone"), color = Muted, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(12.dp))
                    StoreManagementBoxContent(
                        store, hasPoint,
                        openMap = {
                            try {
                                // Launching the map can throw, for example when no app handles the
                                // intent; that case becomes a toast instead of ending the page.
                                activity.startActivity(MapRouting.mapIntentFor(lat, lng))
                            } catch (e: Exception) {
                                // When the exception has no localized message, the toast shows
                                // MapRouting.androidLocationShareUri for the same point instead.
                                activity.toast("Gagal membuka peta: ${e.localizedMessage ?: MapRouting.androidLocationShareUri(lat, lng)}")
                            }
                        },
                        active, editId, name, address, phone, tier, latitude, longitude, gpsInfo, error, editing, pendingStatus
                    )
                }
            }
        }
    }
    // The dialog is drawn over the list whenever a store is pending; dismissing, cancelling and
    // confirming all clear pendingStatus.
    pendingStatus.value?.let { store ->
        val active = store.optBoolean("active")
        AlertDialog(
            onDismissRequest = { pendingStatus.value = null },
            title = { Text(if (active) "Nonaktifkan toko?" else "Aktifkan toko?") },
            text = { Text(store.optText("name")) },
            confirmButton = {
                Button(onClick = {
                    pendingStatus.value = null
                    scope.launch {
                        try {
                            api.post("stores/status", JSONObject().put("id", store.optInt("id")).put("active", !active))
                            // Reloading fetches the new status from the backend; the card itself
                            // is not changed locally.
                            reload.intValue++
                        } catch (e: Exception) {
                            error.value = e.message ?: "Status toko gagal diubah."
                        }
                    }
                }) { Text("Ya") }
            },
            dismissButton = { TextButton(onClick = { pendingStatus.value = null }) { Text("Batal") } }
        )
    }
}
