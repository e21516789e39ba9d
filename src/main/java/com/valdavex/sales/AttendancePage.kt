/*
 * The attendance tab. With no open shift it asks for what the backend needs to open one (the
 * vehicle and its odometer) and starts it; with a shift open it shows it, resumes tracking and ends
 * it. Every action goes to onAction, which DD9RootInnerContent routes through the permission gate.
 * The form starts afresh whenever version changes.
 */
package com.valdavex.sales

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
internal fun AttendancePage(
    shift: JSONObject?,
    version: Int,
    loading: Boolean,
    hasLocationPermission: Boolean,
    onAction: (String, JSONObject) -> Unit
) {
    // remember keyed on version drops both holders whenever version changes. After postAttendance
    // finishes a start or end it bumps attendanceVersion, so the fields come back empty. A failed
    // post leaves version alone, so the typed values stay for another try.
    val vehicle = remember(version) { mutableStateOf("") }
    val odometer = remember(version) { mutableStateOf("") }
    // This only picks the keyboard. The digit filter in each odometer field's change handler is
    // what actually keeps other characters out.
    val digits = KeyboardOptions(keyboardType = KeyboardType.Number)
    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 16.dp),
        contentPadding = PaddingValues(vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // This line is only a notice. The buttons below stay enabled without the permission and
        // still hand their action to onAction.
        if (!hasLocationPermission) item { Text("Izin lokasi presisi akan diminta saat absensi.", color = Muted) }
        item {
            PageCard {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A null shift shows the start form, and any shift object shows the running
                    // form. Both forms write the same odometer holder.
                    if (shift == null) {
                        Text("Shift baru", color = Navy, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        // The vehicle number is capped at 20 characters as typed, with no trimming
                        // or case change before it is sent.
                        OutlinedTextField(vehicle.value, { vehicle.value = it.take(20) }, Modifier.fillMaxWidth(), label = { Text("Nomor kendaraan") }, singleLine = true)
                        // Non-digits are dropped before the seven-character cap, so pasting
                        // "12a34b5" gives "12345". Seven digits fit in an Int, so toIntOrNull
                        // below returns null only for an empty field.
                        OutlinedTextField(odometer.value, { odometer.value = it.filter(Char::isDigit).take(7) }, Modifier.fillMaxWidth(), label = { Text("Kilometer awal") }, singleLine = true, keyboardOptions = digits)
                        // Empty fields do not disable the button; only loading does. An empty
                        // odometer is sent as 0.
                        Button(
                            onClick = { onAction("start", JSONObject().put("vehicle", vehicle.value).put("odometer_start", odometer.value.toIntOrNull() ?: 0)) },
                            enabled = !loading, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = Teal)
                        ) { Text("Mulai shift") }
                    } else {
                        Text("Shift berjalan", color = Navy, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        // optText gives "" for a missing or null field, so a shift without these
                        // shows "Kendaraan  • mulai " rather than failing.
                        Text("Kendaraan ${shift.optText("vehicle")} • mulai ${shift.optText("started")}", color = Muted)
                        // optInt gives 0 when the shift has no odometer_start.
                        Text("Kilometer awal ${shift.optInt("odometer_start")}", color = Muted)
                        // Resuming sends an empty payload, so anything it needs must come from
                        // state outside this page.
                        OutlinedButton(onClick = { onAction("tracking", JSONObject()) }, enabled = !loading, modifier = Modifier.fillMaxWidth()) { Text("Lanjutkan pelacakan") }
                        // This uses the same holder the start form used. Because a successful
                        // start changes version, the end reading begins empty.
                        OutlinedTextField(odometer.value, { odometer.value = it.filter(Char::isDigit).take(7) }, Modifier.fillMaxWidth(), label = { Text("Kilometer akhir") }, singleLine = true, keyboardOptions = digits)
                        // As with the start, an empty end reading is posted as 0.
                        Button(
                            onClick = { onAction("end", JSONObject().put("odometer_end", odometer.value.toIntOrNull() ?: 0)) },
                            enabled = !loading, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = Navy)
                        ) { Text("Akhiri shift") }
                    }
                }
            }
        }
    }
}
