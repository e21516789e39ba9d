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
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Typeface
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.text.NumberFormat
import java.util.Locale
import java.util.UUID
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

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

    /** The runtime permissions that finding and connecting printers need on this Android version. */
    fun requiredPermissions(): List<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN) else listOf(Manifest.permission.ACCESS_FINE_LOCATION)

    /** Runs onReady at once when Bluetooth is on, otherwise asks the user to switch it on. */
    fun ensureBluetooth(enableLauncher: ActivityResultLauncher<Intent>, onReady: () -> Unit) {
        if (bluetoothEnabled()) onReady() else if (hasBtPermission()) enableLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
    }

    /**
     * Starts a Bluetooth scan for printers that take raw ESC/POS bytes and reports each one found
     * through onFound until the scan ends. False when the scan could not start (Bluetooth off or a
     * permission missing).
     */
    fun discoverBluetoothPrinters(onFound: (PrinterTarget) -> Unit): Boolean {
        if (!scan()) return false
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receivedContext: Context?, intent: Intent?) {
                if (intent?.action == BluetoothAdapter.ACTION_DISCOVERY_FINISHED) context.unregisterReceiver(this)
                else intent?.bluetoothDevice()?.let(::nearbyCandidate)?.let(onFound)
            }
        }
        val filter = IntentFilter(BluetoothDevice.ACTION_FOUND).apply { addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED) }
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
        return true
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

    /** True when the test page went out, false when sending failed. */
    suspend fun printTest(target: PrinterTarget) = runCatching { send(target, escPosTest(paperWidth)) }.isSuccess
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

private fun receiptMoney(value: Double): String {
    val format = NumberFormat.getNumberInstance(Locale.forLanguageTag("")).apply {
        minimumFractionDigits = 0
        maximumFractionDigits = 2
    }
    return "" + format.format(value)
}

private fun receiptQty(value: Double): String {
    val format = NumberFormat.getNumberInstance(Locale.forLanguageTag("")).apply {
        maximumFractionDigits = 2
    }
    return format.format(value)
}

private fun receiptDate(issued: String): String {
    val match = Regex("^(\\d{4})-(\\d{2})-(\\d{2})[ T](\\d{2}:\\d{2})").find(issued)
    return if (match == null) {
        issued
    } else {
        val parts = match.groupValues
        "${parts[3]}/${parts[2]}/${parts[1]} ${parts[4]}"
    }
}

private fun ByteArrayOutputStream.writeRasterHeader(width: Int, height: Int) {
    val bytesPerRow = (width + 7) / 8
    // GS v 0: raster bit image, normal density, then width in bytes and height in dots (low, high).
    write(byteArrayOf(0x1D, 0x76, 0x30, 0x00, (bytesPerRow and 0xFF).toByte(), (bytesPerRow shr 8).toByte(), (height and 0xFF).toByte(), (height shr 8).toByte()))
}

private fun receiptLogo(context: Context, paperMm: Int): ByteArray {
    val source = BitmapFactory.decodeResource(context.resources, R.drawable.dd9_brand)
        ?: throw IOException("Logo DD9 tidak tersedia pada drawable/dd9_brand.")
    val maxWidth = when (paperMm) {
        50 -> 176
        80 -> 272
        else -> 208
    }
    try {
        val scale = min(maxWidth.toFloat() / source.width, 104f / source.height)
        val target = Bitmap.createScaledBitmap(
            source,
            max(8, ceil(source.width * scale).toInt()),
            max(1, ceil(source.height * scale).toInt()),
            true
        )
        try {
            val bytesPerRow = (target.width + 7) / 8
            val output = ByteArrayOutputStream()
            output.writeRasterHeader(target.width, target.height)
            val row = IntArray(target.width)
            for (y in 0 until target.height) {
                target.getPixels(row, 0, target.width, 0, y, target.width, 1)
                for (byteIndex in 0 until bytesPerRow) {
                    var value = 0
                    for (bit in 0 until 8) {
                        val x = byteIndex * 8 + bit
                        if (x >= target.width) continue
                        val pixel = row[x]
                        val alpha = Color.alpha(pixel) / 255f
                        val luminance = 0.299f * Color.red(pixel) + 0.587f * Color.green(pixel) + 0.114f * Color.blue(pixel)
                        // Transparent areas are blended against white paper.
                        val printed = luminance * alpha + 255f * (1f - alpha)
                        if (printed < 170f) value = value or (0x80 shr bit)
                    }
                    output.write(value)
                }
            }
            return output.toByteArray()
        } finally {
            if (target !== source) target.recycle()
        }
    } finally {
        source.recycle()
    }
}

private fun renderReceiptText(layout: ReceiptLayout, output: ByteArrayOutputStream) {
    val width = layout.width
    val totalHeight = layout.height()
    val chunkHeight = 192
    val bytesPerRow = (width + 7) / 8
    val pixels = IntArray(width * chunkHeight)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK }
    val rulePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(17, 17, 17)
        strokeWidth = 2f
        pathEffect = DashPathEffect(floatArrayOf(5f, 5f), 0f)
    }

    // The receipt is rendered and sent in horizontal blocks to bound bitmap memory.
    var y = 0
    while (y < totalHeight) {
        val height = min(chunkHeight, totalHeight - y)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        try {
            val canvas = Canvas(bitmap)
            canvas.drawColor(Color.WHITE)
            canvas.translate(0f, -y.toFloat())

            layout.rules.forEach { rule ->
                if (rule.y in (y - 2f)..(y + height + 2f)) {
                    val inset = when (width) {
                        288 -> 12f
                        576 -> 24f
                        else -> 16f
                    }
                    canvas.drawLine(inset, rule.y + 0.5f, width - inset, rule.y + 0.5f, rulePaint)
                }
            }

            layout.texts.forEach { item ->
                if (item.top + item.size * 1.5f < y || item.top > y + height) return@forEach
                paint.typeface = Typeface.create("sans-serif", if (item.bold) Typeface.BOLD else Typeface.NORMAL)
                paint.textSize = item.size
                paint.textAlign = item.alignment
                val baseline = item.top - paint.fontMetrics.ascent
                canvas.drawText(item.text, item.x, baseline, paint)
            }

            bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
            output.writeRasterHeader(width, height)
            for (py in 0 until height) {
                for (byteIndex in 0 until bytesPerRow) {
                    var value = 0
                    for (bit in 0 until 8) {
                        val x = byteIndex * 8 + bit
                        if (x >= width) continue
                        val pixel = pixels[py * width + x]
                        val luminance =
                            (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000
                        if (luminance < 205) value = value or (0x80 shr bit)
                    }
                    output.write(value)
                }
            }
        } finally {
            bitmap.recycle()
        }
        y += height
    }
}

internal fun escPosInvoice(
    context: Context,
    invoice: JSONObject,
    items: JSONArray,
    paperMm: Int,
    fontPercent: Int,
    cutPaper: Boolean
): ByteArray {
    val layout = ReceiptLayout(paperMm, fontPercent)
    val branch = invoice.optString("branch_name").ifBlank { invoice.optString("branch", "DD9 SALES") }
    val invoiceNumber = invoice.optString("number", "-")
    val issued = invoice.optString("issued").ifBlank { invoice.optString("date", "") }
    val store = invoice.optString("store_name").ifBlank { invoice.optString("store", "-") }
    val address = invoice.optString("address").ifBlank { invoice.optString("store_address", "") }
    val sales = invoice.optString("sales_name").ifBlank { invoice.optString("sales", "-") }
    val notes = invoice.optString("note", "")

    layout.text(branch, "cabang", bold = true, align = Paint.Align.CENTER)
    layout.text("NOTA PENJUALAN", "judul", bold = true, align = Paint.Align.CENTER, before = 3f)
    layout.text(invoiceNumber, "nomor", bold = true, align = Paint.Align.CENTER, before = 2f)
    layout.text(receiptDate(issued), "tanggal", align = Paint.Align.CENTER)
    layout.line()
    layout.text("Toko : $store", "toko", bold = true)
    if (address.isNotBlank()) layout.text("Alamat: $address", "alamat")
    layout.text("Sales: $sales", "sales", bold = true, before = 2f)
    layout.line()
    layout.text("RINCIAN BARANG", "subjudul", bold = true, align = Paint.Align.CENTER)
    layout.space(6f)
    val quantityByUnit = linkedMapOf<String, Double>()
    var grossTotal = 0.0

    for (index in 0 until items.length()) {
        val item = items.optJSONObject(index) ?: continue
        val unit = item.optString("unit", "Pack").ifBlank { "Pack" }
        val qty = item.optDouble("qty", 0.0)
        val price = item.optDouble("price", 0.0)
        quantityByUnit[unit] = (quantityByUnit[unit] ?: 0.0) + qty
        grossTotal += qty * price
        layout.text(item.optString("name"), "produk", bold = true, before = 5f)
        layout.twoColumn(
            receiptQty(qty) + " " + unit + "" + receiptMoney(price),
            receiptMoney(qty * price),
            "rincian",
            rightBold = true
        )
        layout.space(6f)
    }
    if (items.length() == 0) layout.text("Belum ada rincian barang.", "rincian")

    layout.line()
    quantityByUnit.forEach { (unit, quantity) ->
        layout.twoColumn("Total Qty ($unit)", receiptQty(quantity), "")
    }

    val creditAmount = invoice.optDouble("credit", 0.0).coerceAtLeast(0.0)
    if (creditAmount > 0.0) {
        layout.twoColumn("Total Invoice", receiptMoney(grossTotal), "")
        layout.twoColumn("Kredit Retur", "-${receiptMoney(creditAmount)}", "")
    }
    layout.line()
    layout.twoColumn(
        "TOTAL AKHIR",
        receiptMoney(grossTotal - creditAmount),
        "total",
        rightBold = true,
        leftBold = true
    )
    layout.line()
    val returns = invoice.optJSONArray("returns") ?: JSONArray()
    if (returns.length() > 0) {
        layout.text("RIWAYAT RETUR", "subjudul", bold = true, align = Paint.Align.CENTER)
        for (index in 0 until returns.length()) {
            val item = returns.optJSONObject(index) ?: continue
            layout.text(
                "" + item.optString("") + " " + item.optString("product") + "" + item.optString("qty") + " Pack",
                "rincian",
                before = 3f
            )
        }
        layout.line()
    }
    if (notes.isNotBlank()) {
        layout.text("Catatan: $notes", "catatan")
        layout.line()
    }
    layout.space(6f)
    layout.text(
        "Barang-Barang Yang Sudah Di Beli Tidak Dapat Ditukar / Dikembalikan Kecuali Ada Perjanjian",
        "ketentuan",
        bold = true,
        align = Paint.Align.CENTER
    )
    layout.text("", "terimakasih", bold = true, align = Paint.Align.CENTER, before = 11f)

    val output = ByteArrayOutputStream()
    // ESC @ initialises the printer.
    output.write(byteArrayOf(0x1B, 0x40))
    output.write(receiptLogo(context, paperMm))
    // ESC d n prints and feeds n lines.
    output.write(byteArrayOf(0x1B, 0x64, 0x01))
    renderReceiptText(layout, output)
    output.write(byteArrayOf(0x1B, 0x64, 0x03))
    repeat(2) { output.write(0x0A) }
    // GS V 1: partial cut.
    if (cutPaper) output.write(byteArrayOf(0x1D, 0x56, 0x01))
    return output.toByteArray()
}

private fun ByteArrayOutputStream.testLine(text: String) {
    write((text + "\n").toByteArray(Charsets.US_ASCII))
}

internal fun escPosTest(columns: Int): ByteArray {
    val output = ByteArrayOutputStream()
    output.write(byteArrayOf(0x1B, 0x40))
    output.testLine("DD9 SALES")
    output.testLine("TES PRINTER")
    output.testLine("-".repeat(columns))
    output.testLine("Bluetooth / USB ESC-POS")
    output.testLine("Cetak berhasil.")
    output.testLine("\n\n")
    return output.toByteArray()
}
