/*
 * Renders a Compose settings screen for choosing a receipt printer, with auto-print and
 * paper-width options. Candidates come from USB devices, paired Bluetooth devices and devices
 * found by a live Bluetooth scan. While the page is shown, two broadcast receivers feed scan
 * results into the nearby map and bump revision so the paired and USB lists are read again.
 * Tapping a printer calls selectPrinter, which may first ask for Bluetooth permission, start
 * pairing or request USB access; in those cases the user has to tap again before the preferred id
 * is stored. The two activity-result launchers restart a scan once the permission or Bluetooth
 * prompts close.
 */
package com.valdavex.sales

import android.Manifest
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch

/**
 * usbReceiver listens for this same action on the PendingIntent built in selectPrinter, so the USB
 * grant result is only seen while both use this value.
 */
private const val ACTION_USB_PERMISSION = "com.valdavex.sales.USB_PRINT_PERMISSION"

internal val PrinterNavy = Color(0xFF143851)
internal val PrinterTeal = Color(0xFF087D66)

@Composable
fun PrinterSettingsPage(activity: ComponentActivity, printer: ReceiptPrinter) {
    val context = activity.applicationContext
    val scope = rememberCoroutineScope()
    // Bumped whenever the paired/USB candidate lists need to be re-read.
    var revision by remember { mutableIntStateOf(0) }
    // True while a Bluetooth scan runs. It disables the search button and is cleared by
    // ACTION_DISCOVERY_FINISHED.
    var searching by remember { mutableStateOf(false) }
    // Devices reported by ACTION_FOUND, keyed by address, so a device reported several times
    // overwrites its entry instead of adding another.
    val nearby = remember { mutableStateMapOf<String, PrinterTarget>() }
    var busy by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("") }
    // auto and columns copy the printer's settings so the checkbox and width buttons recompose;
    // every change writes both the state and the printer property.
    var auto by remember { mutableStateOf(printer.autoPrint) }
    var columns by remember { mutableIntStateOf(printer.paperWidth) }
    // Runs after the enable-Bluetooth dialog closes, whatever the user chose. Bluetooth and scan
    // permission are checked again before old results are cleared and a new scan starts.
    val enableBluetooth = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        revision++
        if (printer.bluetoothEnabled() && printer.hasScanPermission()) { nearby.clear(); searching = printer.scan() }
    }
    // The same follow-up for the permission dialog: if Bluetooth is on and scan permission is now
    // held, a scan starts; otherwise only the lists refresh.
    val requestPermissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        revision++
        if (printer.bluetoothEnabled() && printer.hasScanPermission()) { nearby.clear(); searching = printer.scan() }
    }

    // Keyed on context, so the receivers are registered once and stay for as long as the page is
    // composed. onDispose stops the scan and unregisters both receivers; without it they would
    // stay registered after the page is gone.
    DisposableEffect(context) {
        val bluetoothFilter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receivedContext: Context?, intent: Intent?) {
                when (intent?.action) {
                    BluetoothDevice.ACTION_FOUND -> {
                        // Results are dropped when scan permission is missing. A device with no
                        // name is listed under its address.
                        if (printer.hasScanPermission()) intent.bluetoothDevice()?.let { device ->
                            nearby[device.address] = PrinterTarget("bt:${device.address}", device.name ?: device.address, "bluetooth", false)
                        }
                    }
                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> searching = false
                    // Turning the adapter on or off, or a change in bond state, changes the paired
                    // set. Bumping revision re-reads it, so a finished pairing appears without a
                    // manual refresh.
                    BluetoothAdapter.ACTION_STATE_CHANGED, BluetoothDevice.ACTION_BOND_STATE_CHANGED -> revision++
                }
            }
        }
        ContextCompat.registerReceiver(context, receiver, bluetoothFilter, ContextCompat.RECEIVER_EXPORTED)
        val usbFilter = IntentFilter().apply {
            addAction(ACTION_USB_PERMISSION); addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED); addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        val usbReceiver = object : BroadcastReceiver() {
            override fun onReceive(receivedContext: Context?, intent: Intent?) {
                // Every USB broadcast bumps revision, including attach, detach and a denied
                // permission. Only a granted permission also sets the status text.
                if (intent?.action == ACTION_USB_PERMISSION && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    status = "Izin USB diberikan."
                }
                revision++
            }
        }
        ContextCompat.registerReceiver(context, usbReceiver, usbFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
        onDispose {
            printer.stopScan()
            context.unregisterReceiver(receiver); context.unregisterReceiver(usbReceiver)
        }
    }
    // One scan when the page first opens, and only if Bluetooth is on and scanning is allowed. No
    // prompts are shown here; those wait for the search button.
    LaunchedEffect(Unit) {
        if (printer.bluetoothEnabled() && printer.hasScanPermission()) searching = printer.scan()
    }

    // Because remember is keyed on revision, these lists are read again only when revision
    // changes, not on every recomposition.
    val paired = remember(revision) { printer.pairedCandidates() }
    val usb = remember(revision) { printer.usbCandidates() }
    // distinctBy keeps the first entry for each id, so the order of concatenation decides which
    // duplicate survives. USB beats paired and paired beats scanned: a device that is both paired
    // and found nearby appears once, as its paired entry.
    val found = (usb + paired + nearby.values).distinctBy { it.id }
    val preferred = printer.preferredId()
    // Null when the preferred id is not among the current candidates, for example an unplugged
    // printer. The header and the test button then fall back to detected.
    val selected = found.firstOrNull { it.id == preferred }
    val detected = printer.automaticTarget()
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 18.dp, vertical = 12.dp),
        contentPadding = PaddingValues(bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Printer kasir", color = PrinterNavy, fontSize = 25.sp, fontWeight = FontWeight.Bold)
            (selected ?: detected)?.let { Text("Printer dipilih: ${it.name}", color = TextSecondary, fontSize = 13.sp) }
            // discover gets lambdas instead of the state itself, so it can bump revision and set
            // searching and status from outside the composable.
            Button(enabled = !searching, onClick = { discover(printer, enableBluetooth, nearby, { revision++ }, requestPermissions, context, { searching = it }, { status = it }) }, colors = ButtonDefaults.buttonColors(containerColor = PrinterTeal)) { Text("Cari ulang") }
            Text(status, color = TextSecondary, fontSize = 13.sp)
        } }
        item { Card(colors = CardDefaults.cardColors(containerColor = Color.White), shape = RoundedCornerShape(22.dp)) { Column(Modifier.padding(14.dp)) {
            Text("Auto print setelah transaksi", color = PrinterNavy, fontWeight = FontWeight.Bold)
            Text("Hasil penjualan otomatis dikirim ke printer terpilih.", color = TextSecondary, fontSize = 13.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = auto, onCheckedChange = { auto = it; printer.autoPrint = it })
                Text("Aktifkan", color = PrinterNavy, fontWeight = FontWeight.Medium)
            }
            Text("Lebar kertas", color = PrinterNavy, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(vertical = 6.dp)) {
                // Each width button writes its value to printer.paperWidth at once. The
                // highlighted button is the one equal to columns.
                listOf(28, 32, 48).forEach { width ->
                    Button(onClick = { columns = width; printer.paperWidth = width }, colors = ButtonDefaults.buttonColors(
                        containerColor = if (columns == width) PrinterTeal else Color.White, contentColor = if (columns == width) Color.White else PrinterNavy)) { Text("${width}K") }
                }
            }
        }}}
        item { Text("Printer ditemukan (${found.size})", color = PrinterNavy, fontWeight = FontWeight.Bold) }
        // Rows are keyed by id so they stay stable as the scan adds devices. Keys are unique
        // because found is already deduplicated by id.
        items(found, key = { it.id }) { target -> Card(Modifier.fillMaxWidth().clickable { selectPrinter(printer, context, requestPermissions, { status = it }, { revision++ }, target) }, colors = CardDefaults.cardColors(containerColor = Color.White), shape = RoundedCornerShape(20.dp)) { Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            RadioButton(selected = preferred == target.id, onClick = { selectPrinter(printer, context, requestPermissions, { status = it }, { revision++ }, target) })
            Column(Modifier.weight(1f)) {
                Text(target.name, color = PrinterNavy, fontWeight = if (preferred == target.id) FontWeight.Bold else FontWeight.Medium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // Any transport other than "usb" is labelled Bluetooth.
                val details = buildList { add(if (target.transport == "usb") "USB" else "Bluetooth"); if (target.paired) add("Terpasang"); if (preferred == target.id) add("Dipilih"); if (detected?.id == target.id) add("Otomatis") }
                Text(details.joinToString(" • "), color = TextSecondary, fontSize = 12.sp)
            }
        } } }
        item { Card(colors = CardDefaults.cardColors(containerColor = Color.White), shape = RoundedCornerShape(18.dp)) { Column(Modifier.padding(14.dp)) {
            val testTarget = selected ?: detected
            // busy prevents a second test while one is running. status shows the printing message
            // until printTest returns, then its result.
            Button(enabled = testTarget != null && !busy, onClick = { testTarget?.let { target -> scope.launch { busy = true; status = "Mencetak..."; status = if (printer.printTest(target)) "Tes cetak terkirim ke ${target.name}." else "Gagal mencetak. Cek printer/izin."; busy = false } } }, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFEEF4FB)), contentPadding = PaddingValues(horizontal = 14.dp)) { Text("Tes", color = PrinterNavy) }
            // The help text appears whenever the preferred printer is not in the list, even if an
            // automatic target exists.
            if (selected == null) {
                Text("Bluetooth tidak ditemukan?", color = PrinterNavy, fontWeight = FontWeight.Bold)
                Text("Aktifkan bluetooth printer, pastikan baterai cukup, lalu tekan Cari ulang. USB hanya berfungsi jika tablet mendukung host USB OTG.", color = TextSecondary, fontSize = 13.sp)
            }
        } } }
    }
}

/**
 * Returns true when a permission prompt was launched, so the caller stops and the launcher's
 * callback continues later. API 31 and above need connect and scan; older versions need fine
 * location. Only the permissions still missing are requested.
 */
private fun requestBtIfNeeded(requestPermissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>, context: Context): Boolean {
    val requested = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN) else listOf(Manifest.permission.ACCESS_FINE_LOCATION)
    val missing = requested.filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
    if (missing.isNotEmpty()) { requestPermissions.launch(missing.toTypedArray()); return true }
    return false
}

private fun discover(
    printer: ReceiptPrinter,
    enableBluetooth: ManagedActivityResultLauncher<Intent, ActivityResult>,
    nearby: SnapshotStateMap<String, PrinterTarget>,
    changed: () -> Unit,
    requestPermissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    context: Context,
    setSearching: (Boolean) -> Unit,
    setStatus: (String) -> Unit,
) {
    // Bumps revision first so the paired and USB lists refresh even if a later step returns early.
    changed()
    if (requestBtIfNeeded(requestPermissions, context)) return
    // When Bluetooth is off, the enable dialog is launched and enableBluetooth's callback starts
    // the scan.
    if (!printer.bluetoothEnabled()) { enableBluetooth.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)); return }
    // Old scan results are cleared before a new scan, so devices that have gone away disappear
    // from the list.
    nearby.clear()
    val started = printer.scan(); setSearching(started)
    setStatus(if (started) "Mencari printer Bluetooth di sekitar..." else "Pencarian gagal. Cek Bluetooth dan izin.")
}

private fun selectPrinter(
    printer: ReceiptPrinter,
    context: Context,
    requestPermissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    setStatus: (String) -> Unit,
    changed: () -> Unit,
    target: PrinterTarget,
) {
    // Each early return leaves the preference unchanged; the user taps the printer again once the
    // system dialog is done.
    if (target.transport == "bluetooth") {
        if (requestBtIfNeeded(requestPermissions, context)) return
        // An unpaired device is never stored here. beginPair's result only chooses the status
        // message.
        if (!target.paired) {
            val paired = printer.beginPair(target.id)
            setStatus(if (paired) "Setujui pairing pada dialog Android, lalu pilih lagi." else "Gagal memasangkan perangkat.")
            return
        }
    } else if (!printer.usbAllowed(target.id)) {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every request.
        // setPackage keeps delivery inside this app, so the non-exported usbReceiver can receive
        // it. FLAG_MUTABLE lets UsbManager add the EXTRA_PERMISSION_GRANTED extra that usbReceiver
        // reads.
        printer.usbDevice(target.id)?.let { usbDevice ->
            val pending = PendingIntent.getBroadcast(
                context,
                0,
                Intent(ACTION_USB_PERMISSION).setPackage(context.packageName),
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            (context.getSystemService(Context.USB_SERVICE) as UsbManager).requestPermission(usbDevice, pending)
            setStatus("Izinkan perangkat USB melalui dialog Android.")
        }
        return
    }
    // Reached only for a paired Bluetooth device or a USB device that is already allowed. Bumping
    // revision refreshes the lists and the radio buttons.
    printer.setPreferred(target.id); changed(); setStatus("Printer dipilih: ${target.name}")
}
