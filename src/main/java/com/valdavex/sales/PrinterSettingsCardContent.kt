/*
 * Renders the printer card of a settings screen and starts a search for nearby printers when its
 * button is tapped. The composable shows the active printer, preferring the user's chosen target
 * over an auto-detected one. The button calls discoverPrinters, which fills the shared nearby map
 * and bumps the revision counter as results arrive. Both functions also drive the searching and
 * status state, which the button label reads to switch between its idle text and a spinner.
 */
package com.valdavex.sales

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Print
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * All state is passed in from the caller, so the discovery results in nearby and the searching and
 * status values outlive this composable and stay shared with other parts of the screen.
 */
@Composable
internal fun ColumnScope.PrinterSettingsCardContent(
    context: Context,
    requestPermissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    printer: ReceiptPrinter,
    enableBluetooth: ManagedActivityResultLauncher<Intent, ActivityResult>,
    selected: PrinterTarget?,
    detected: PrinterTarget?,
    nearby: SnapshotStateMap<String, PrinterTarget>,
    revision: MutableIntState,
    searching: MutableState<Boolean>,
    status: MutableState<String>
) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 18.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.Print, contentDescription = null, modifier = Modifier.size(38.dp), tint = Color.White)
            Spacer(Modifier.width(12.dp))
            Column {
                // The fallback order is selected, then detected, then a placeholder. With no
                // selection and a detected printer, the detected printer's name is shown.
                Text(selected?.name ?: detected?.name ?: "Belum ada printer aktif", color = Color.White, fontWeight = FontWeight.Bold)
                // This follows the same precedence as the name above, so the caption always
                // describes whichever target supplied the name.
                Text(
                    if (selected != null) "Printer pilihan"
                    else if (detected != null) "Printer terdeteksi otomatis"
                    else "Hubungkan printer terlebih dahulu",
                    color = Color.White.copy(alpha = 0.77f),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        Spacer(Modifier.height(15.dp))
        Button(
            onClick = {
                discoverPrinters(
                    printer = printer, enableBluetooth = enableBluetooth, nearby = nearby,
                    revision = revision, requestPermissions = requestPermissions,
                    context = context, searching = searching, status = status
                )
            },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = PrinterTeal)
        ) { PrinterSearchButtonLabel(searching) }
    }
}

/**
 * This clears earlier results before it starts discovery. If discovery cannot start, it requests
 * permissions and reports that instead of marking a search as running.
 */
private fun discoverPrinters(
    printer: ReceiptPrinter, enableBluetooth: ManagedActivityResultLauncher<Intent, ActivityResult>,
    nearby: SnapshotStateMap<String, PrinterTarget>, revision: MutableIntState,
    requestPermissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    context: Context, searching: MutableState<Boolean>, status: MutableState<String>
) {
    // The callback is empty, so this function goes on to discovery without waiting for the user to
    // answer the enable-Bluetooth prompt.
    printer.ensureBluetooth(enableBluetooth) {}
    nearby.clear()
    // The counter is bumped after clearing so that readers keyed on revision see the emptied map.
    revision.intValue += 1
    // A false result from discoverBluetoothPrinters is treated as missing permissions. Found
    // targets are stored by id but deduplicated by hardware, so a second target with the same
    // hardware and a new id is dropped.
    if (!printer.discoverBluetoothPrinters { target ->
        if (nearby.values.none { it.hardware == target.hardware }) nearby[target.id] = target
        revision.intValue += 1
    }) {
        requestPermissions.launch(printer.requiredPermissions().toTypedArray())
        status.value = context.getString(R.string.printer_detect_need_permission)
        return
    }
    // This is reached only when discovery started. This function never sets searching back to
    // false.
    searching.value = true
    status.value = context.getString(R.string.printer_detect_started)
}

@Composable
private fun RowScope.PrinterSearchButtonLabel(searching: MutableState<Boolean>) {
    // While a search runs, the label shows a spinner ahead of the "searching" text. Otherwise it
    // shows only the search-printer text, cut to one line.
    if (searching.value) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = Color.White)
        Spacer(Modifier.width(8.dp))
    }
    Text(
        stringResource(if (searching.value) R.string.searching_printers else R.string.search_printer),
        maxLines = 1, overflow = TextOverflow.Ellipsis
    )
}
