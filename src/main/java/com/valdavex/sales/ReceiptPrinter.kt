/*
 * Finds receipt printers over USB or Bluetooth, chooses one, and streams ESC/POS bytes to it.
 * Settings live in a private SharedPreferences store and are read on every access, so a change
 * applies to the next print. Discovery methods return PrinterTarget entries whose "usb:" or "bt:"
 * id prefix and transport field decide how send delivers the bytes. automaticTarget picks a
 * printer without user input and prefers USB. printInvoice and printTest produce the bytes, then
 * send moves to the IO dispatcher and writes them in paced chunks over RFCOMM or a bulk OUT
 * endpoint.
 */
package com.valdavex.sales

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.util.UUID

class ReceiptPrinter(private val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("dd9_printer_preferences", Context.MODE_PRIVATE)
    /**
     * Null when the Bluetooth service is absent; every Bluetooth path uses safe calls and then
     * returns false, empty or null.
     */
    private val btAdapter: BluetoothAdapter? = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
    private val usb = context.getSystemService(Context.USB_SERVICE) as UsbManager

    var autoPrint: Boolean
        get() = prefs.getBoolean("auto_print", false)
        set(value) = prefs.edit().putBoolean("auto_print", value).apply()
    /**
     * Only 28, 48 and 32 columns are kept; any other stored or assigned value becomes 32, so
     * assigning 40 stores 32.
     */
    var paperWidth: Int
        get() = prefs.getInt("columns", 32).takeIf { it == 28 || it == 48 } ?: 32
        set(value) = prefs.edit().putInt("columns", when (value) { 28 -> 28; 48 -> 48; else -> 32 }).apply()
    /**
     * Derived from paperWidth rather than stored: 28 maps to 50 mm and 48 to 80 mm, anything else
     * to 58 mm. Assigning an unknown size such as 70 yields 32 columns.
     */
    var paperSizeMm: Int
        get() = when (paperWidth) { 28 -> 50; 48 -> 80; else -> 58 }
        set(value) { paperWidth = when (value) { 50 -> 28; 80 -> 48; else -> 32 } }
    /**
     * Clamped on both read and write, so assigning 200 stores 160.
     */
    var fontSizePercent: Int
        get() = prefs.getInt("font_percent", 110).coerceIn(80, 160)
        set(value) = prefs.edit().putInt("font_percent", value.coerceIn(80, 160)).apply()
    var cutPaper: Boolean
        get() = prefs.getBoolean("cut_paper", false)
        set(value) = prefs.edit().putBoolean("cut_paper", value).apply()

    /**
     * Before Android 12 there is no runtime connect permission, so this is true.
     */
    fun hasBtPermission() = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

    /**
     * Before Android 12, discovery is gated by fine location instead of the scan permission.
     */
    fun hasScanPermission() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
    else ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    fun bluetoothEnabled() = hasBtPermission() && btAdapter?.isEnabled == true

    @SuppressLint("MissingPermission")
    fun scan(): Boolean {
        if (!bluetoothEnabled() || !hasScanPermission()) return false
        // Cancelling first restarts a discovery that is already running instead of letting
        // startDiscovery fail.
        btAdapter?.cancelDiscovery()
        return btAdapter?.startDiscovery() == true
    }
    @SuppressLint("MissingPermission") fun stopScan() { if (hasScanPermission()) btAdapter?.cancelDiscovery() }

    @SuppressLint("MissingPermission")
    fun pairedCandidates(): List<PrinterTarget> {
        if (!bluetoothEnabled()) return emptyList()
        // Lists every bonded device, not only printers. A nameless device gets an address label,
        // but it is never suggested because the match uses the raw name. Suggested devices sort
        // first, then by name.
        return btAdapter?.bondedDevices.orEmpty().map { device ->
            val name = device.name ?: "Bluetooth ${device.address}"
            PrinterTarget("bt:${device.address}", name, "bluetooth", true, looksLikePrinter(device.name.orEmpty()))
        }.sortedWith(compareByDescending<PrinterTarget> { it.suggested }.thenBy { it.name })
    }

    @SuppressLint("MissingPermission")
    fun nearbyCandidate(device: BluetoothDevice): PrinterTarget? {
        if (!hasBtPermission()) return null
        // Unlike pairedCandidates, this drops nameless and non-matching devices, so every result
        // it returns is suggested.
        val name = device.name ?: return null
        if (!looksLikePrinter(name)) return null
        return PrinterTarget("bt:${device.address}", name, "bluetooth", device.bondState == BluetoothDevice.BOND_BONDED, true)
    }

    /**
     * Case-insensitive substring match, so a name such as "XP-58" matches through "xp[-_ ]".
     */
    private fun looksLikePrinter(name: String) = Regex(
        "printer|print|thermal|escpos|esc/pos|pos[-_ ]|rp[-_ ]|rpp|pt[-_ ]|xp[-_ ]|zjiang|gprinter|58mm|80mm|mini[-_ ]?pos",
        RegexOption.IGNORE_CASE,
    ).containsMatchIn(name)

    @SuppressLint("MissingPermission")
    fun beginPair(id: String): Boolean {
        if (!hasBtPermission()) return false
        val device = btAdapter?.getRemoteDevice(id.removePrefix("bt:")) ?: return false
        // Already bonded counts as success. Otherwise createBond only starts pairing, so true does
        // not mean pairing has finished.
        return device.bondState == BluetoothDevice.BOND_BONDED || device.createBond()
    }
    fun setPreferred(id: String) = prefs.edit().putString("preferred", id).apply()
    /**
     * Empty when nothing is set, which matches no "usb:" or "bt:" id.
     */
    fun preferredId() = prefs.getString("preferred", "").orEmpty()
    fun usbDevice(id: String): UsbDevice? = usb.deviceList.values.firstOrNull { "usb:${it.deviceId}" == id }
    fun usbAllowed(id: String) = usbDevice(id)?.let { usb.hasPermission(it) } == true
    fun usbCandidates(): List<PrinterTarget> = usb.deviceList.values.mapNotNull { device ->
        val printerInterface = (0 until device.interfaceCount).any { device.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_PRINTER }
        // A SecurityException leaves the name blank, so only the interface class can qualify the
        // device.
        val name = try { "${device.productName.orEmpty()} ${device.manufacturerName.orEmpty()}" } catch (_: SecurityException) { "" }
        val suggested = printerInterface || looksLikePrinter(name)
        if (!suggested) return@mapNotNull null
        PrinterTarget("usb:${device.deviceId}", device.productName ?: "Printer USB ${device.vendorId}:${device.productId}", "usb", false, true)
    }

    /**
     * Order: preferred USB, then the only USB printer, then the preferred paired device, then the
     * only suggested paired device.
     */
    fun automaticTarget(): PrinterTarget? {
        val usbPrinters = usbCandidates()
        usbPrinters.firstOrNull { it.id == preferredId() }?.let { return it }
        if (usbPrinters.size == 1) return usbPrinters.single()
        // With two USB printers and neither preferred, this returns null even when a preferred
        // Bluetooth printer is paired.
        if (usbPrinters.size > 1) return null
        val bluetooth = pairedCandidates()
        bluetooth.firstOrNull { it.id == preferredId() }?.let { return it }
        return bluetooth.filter { it.suggested }.singleOrNull()
    }

    suspend fun printTest(target: PrinterTarget) = send(target, escPosTest(paperWidth))
    suspend fun printInvoice(target: PrinterTarget, invoice: JSONObject, items: JSONArray) {
        // A cancelled invoice is rejected before any bytes are built.
        if (invoice.optBoolean("is_cancelled", false)) throw IOException("Invoice dibatalkan. Nota tidak dapat dicetak.")
        // Byte building runs on the Default dispatcher and reads the paper size, font and cut
        // settings at call time.
        val bytes = withContext(Dispatchers.Default) { escPosInvoice(context, invoice, items, paperSizeMm, fontSizePercent, cutPaper) }
        send(target, bytes)
    }

    /**
     * Both transports block on socket or USB I/O, hence the IO dispatcher.
     */
    private suspend fun send(target: PrinterTarget, bytes: ByteArray) = withContext(Dispatchers.IO) {
        if (target.transport == "usb") printUsb(target, bytes) else printBluetooth(target, bytes)
    }

    @SuppressLint("MissingPermission")
    private suspend fun printBluetooth(target: PrinterTarget, bytes: ByteArray) {
        if (!bluetoothEnabled()) throw IOException("Aktifkan Bluetooth dan izin Perangkat terdekat.")
        // An active discovery slows an RFCOMM connect, so scanning is stopped first.
        stopScan()
        val device = btAdapter?.getRemoteDevice(target.id.removePrefix("bt:"))
            ?: throw IOException("Printer Bluetooth tidak ditemukan.")
        // Pairing is not started here; beginPair must have completed it.
        if (device.bondState != BluetoothDevice.BOND_BONDED) throw IOException("Printer belum dipasangkan. Pilih perangkat dan setujui pairing.")
        // Serial Port Profile UUID
        device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")).use { stream ->
            stream.connect()
            val output = stream.outputStream
            var offset = 0
            // Bytes go out in 384-byte chunks with a 30 ms pause between chunks, and none after
            // the last. For example, 1000 bytes are sent as 384, 384 and 232 with two pauses.
            val chunkSize = 384
            while (offset < bytes.size) {
                val length = minOf(chunkSize, bytes.size - offset)
                output.write(bytes, offset, length)
                output.flush()
                offset += length
                if (offset < bytes.size) delay(30)
            }
            // Give the printer time to drain its buffer before the socket closes
            delay(1500)
        }
    }

    private suspend fun printUsb(target: PrinterTarget, bytes: ByteArray) {
        val device = usbDevice(target.id) ?: throw IOException("Printer USB tidak tersambung.")
        if (!usb.hasPermission(device)) throw IOException("Izinkan akses USB sebelum mencetak.")
        // The first interface with a bulk OUT endpoint is used, whatever its class.
        val (iface, endpoint) = (0 until device.interfaceCount).map { device.getInterface(it) }.firstNotNullOfOrNull { candidate ->
            (0 until candidate.endpointCount).map { candidate.getEndpoint(it) }
                .firstOrNull { it.direction == UsbConstants.USB_DIR_OUT && it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
                ?.let { candidate to it }
        } ?: throw IOException("Printer USB tidak mendukung ESC/POS bulk OUT.")
        val connection = usb.openDevice(device) ?: throw IOException("Tidak bisa membuka printer USB.")
        try {
            // Passing true claims the interface even if a kernel driver is bound to it.
            if (!connection.claimInterface(iface, true)) throw IOException("Antarmuka USB sedang digunakan.")
            var offset = 0
            // The offset advances by the count actually sent, so a short transfer resumes at the
            // next unsent byte. For example, 1100 bytes go out as 512, 512 and 76. A zero or
            // negative result, such as a timeout after 5000 ms, aborts the print.
            while (offset < bytes.size) {
                val count = minOf(512, bytes.size - offset)
                val block = bytes.copyOfRange(offset, offset + count)
                val sent = connection.bulkTransfer(endpoint, block, block.size, 5000)
                if (sent <= 0) throw IOException("Gagal mengirim data ke printer USB.")
                offset += sent
                if (offset < bytes.size) delay(24)
            }
            // The pause lets the last transfer finish before the interface is released. On an
            // error the release is skipped, but the finally block still closes the connection.
            delay(900)
            connection.releaseInterface(iface)
        } finally { connection.close() }
    }
}
