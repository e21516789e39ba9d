/*
 * Covers the printer settings screen and ReceiptPrinter: discovery across USB, paired and scanned
 * Bluetooth devices, the permission and enable requests, choosing a printer, test and invoice
 * printing over an RFCOMM socket, stored settings, the byte layout of escPosInvoice output and the
 * rule behind automaticTarget. USB printers are built through framework constructors reached by
 * reflection and registered with the shadowed UsbManager. Bluetooth output is read from the
 * shadowed socket's sink. A separate ReceiptPrinter instance reads back what the screen stored.
 */
package com.valdavex.sales

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Parcelable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(AndroidJUnit4::class)
class PrinterTest : AppTest() {
    /**
     * A ReceiptPrinter of the test's own, created on first use; values picked on the screen that
     * read back through it were kept outside the screen's state.
     */
    private val printer by lazy { ReceiptPrinter(app) }
    /**
     * Service UUID used to obtain the RFCOMM socket whose output sink the print tests read.
     */
    private val spp = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    private val invoice = JSONObject().put("number", "INV-1").put("issued", "2026-12-17 09:30").put("store_name", "Toko Maju Jaya")
    private val items = JSONArray().put(JSONObject().put("name", "Gula Pasir 1 kg").put("qty", 2).put("price", 17000))

    /** A USB device with one printer-class interface and a bulk OUT endpoint, attached with or without access. */
    private fun attachUsbPrinter(number: Int, allowed: Boolean): UsbDevice {
        // Endpoint address 0x01 has the direction bit clear, which makes it an OUT endpoint; it is
        // of bulk type with a 512-byte maximum packet.
        val endpoint = ReflectionHelpers.callConstructor(UsbEndpoint::class.java, ClassParameter.from(Int::class.java, 0x01),
            ClassParameter.from(Int::class.java, UsbConstants.USB_ENDPOINT_XFER_BULK), ClassParameter.from(Int::class.java, 512), ClassParameter.from(Int::class.java, 0))
        // One interface of the printer class, given its endpoint through setEndpoints, which is
        // reached by reflection.
        val usbInterface = ReflectionHelpers.callConstructor(UsbInterface::class.java, ClassParameter.from(Int::class.java, 0), ClassParameter.from(Int::class.java, 0),
            ClassParameter.from(String::class.java, "printer"), ClassParameter.from(Int::class.java, UsbConstants.USB_CLASS_PRINTER),
            ClassParameter.from(Int::class.java, 1), ClassParameter.from(Int::class.java, 2))
        ReflectionHelpers.callInstanceMethod<Unit>(usbInterface, "setEndpoints", ClassParameter.from(Array<Parcelable>::class.java, arrayOf<Parcelable>(endpoint)))
        val configuration = ReflectionHelpers.callConstructor(UsbConfiguration::class.java, ClassParameter.from(Int::class.java, 1),
            ClassParameter.from(String::class.java, "c"), ClassParameter.from(Int::class.java, 0), ClassParameter.from(Int::class.java, 50))
        ReflectionHelpers.callInstanceMethod<Unit>(configuration, "setInterfaces", ClassParameter.from(Array<Parcelable>::class.java, arrayOf<Parcelable>(usbInterface)))
        // build takes a serial reader, and a proxy that returns null from every method satisfies
        // that parameter.
        val readerClass = Class.forName("android.hardware.usb.IUsbSerialReader")
        val reader = java.lang.reflect.Proxy.newProxyInstance(readerClass.classLoader, arrayOf(readerClass)) { _, _, _ -> null }
        // The number goes into the device path, the product id and the product name. This keeps
        // several attached printers distinct and makes the name match the text the tests click.
        val builder = ReflectionHelpers.callConstructor(Class.forName("android.hardware.usb.UsbDevice\$Builder"),
            ClassParameter.from(String::class.java, "/dev/bus/usb/001/00$number"), ClassParameter.from(Int::class.java, 0x0416),
            ClassParameter.from(Int::class.java, 0x5011 + number), ClassParameter.from(Int::class.java, 0), ClassParameter.from(Int::class.java, 0),
            ClassParameter.from(Int::class.java, 0), ClassParameter.from(String::class.java, "Winbond"), ClassParameter.from(String::class.java, "POS58 USB $number"),
            ClassParameter.from(String::class.java, "1.0"), ClassParameter.from(Array<UsbConfiguration>::class.java, arrayOf(configuration)),
            ClassParameter.from(String::class.java, "SN$number"), ClassParameter.from(Boolean::class.java, false), ClassParameter.from(Boolean::class.java, false),
            ClassParameter.from(Boolean::class.java, false), ClassParameter.from(Boolean::class.java, false), ClassParameter.from(Boolean::class.java, false))
        val device = ReflectionHelpers.callInstanceMethod<UsbDevice>(builder, "build", ClassParameter.from(readerClass, reader))
        // allowed decides whether the shadowed manager reports access to this device, which
        // chooses between using the device directly and asking for access.
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, allowed)
        return device
    }

    private fun openPrinters() {
        compose.onNodeWithContentDescription("Printer").performClick()
        waitFor("Printer kasir")
    }

    @Test
    fun listsUsbPairedAndScannedPrintersOnce() {
        val paired = pairPrinter()
        attachUsbPrinter(2, allowed = true)
        openPrinters()
        waitFor("RPP02 Printer")
        val nearby = app.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice("66:55:44:33:22:11")
        shadowOf(nearby).setName("XP-58 Mini")
        // The paired device is broadcast as found too. The count of 3 (USB, paired, nearby)
        // therefore shows that it is listed only once.
        for (device in listOf(nearby, paired)) app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        waitFor("XP-58 Mini")
        compose.onNodeWithText("Printer ditemukan (3)").assertExists()
        compose.onNodeWithText("POS58 USB 2").assertExists()
    }

    @Test
    fun searchAsksForPermissionsThenForBluetooth() {
        openPrinters()
        click("Cari ulang")
        val asked = shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.toList()
        // The first search only requests permissions, in this order.
        assertEquals(listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN), asked)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        click("Cari ulang")
        // With both permissions granted, the next search asks for Bluetooth to be turned on.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(compose.activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun choosingPairsStoresOrAsksForUsbAccess() {
        pairPrinter()
        attachUsbPrinter(3, allowed = false)
        openPrinters()
        click("RPP02 Printer")
        waitFor("Printer dipilih: RPP02 Printer")
        // Choosing a paired device stores its id with a bt: prefix, which the separate instance
        // reads back.
        assertEquals("bt:00:11:22:33:44:55", printer.preferredId())
        compose.onNodeWithText("Bluetooth • Terpasang • Dipilih").assertExists()
        click("POS58 USB 3")
        // Choosing a USB printer without access leads to the message pointing at the system
        // permission dialog.
        waitFor("Izinkan perangkat USB melalui dialog Android.")
        val nearby = app.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice("66:55:44:33:22:11")
        shadowOf(nearby).setName("XP-58 Mini")
        // setCreatedBond(true) makes the bond request on the unpaired nearby device succeed, so
        // the screen asks the user to approve pairing and then choose again.
        shadowOf(nearby).setCreatedBond(true)
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, nearby))
        click("XP-58 Mini")
        waitFor("Setujui pairing pada dialog Android, lalu pilih lagi.")
    }

    @Test
    fun testPrintGoesOverRfcommAndReportsAFailure() {
        val device = pairPrinter()
        printer.setPreferred("bt:00:11:22:33:44:55")
        val socket = device.createRfcommSocketToServiceRecord(spp)
        // Sink of the socket that the printer connects through, obtained before printing so the
        // bytes it sends can be compared.
        val sent = drain(shadowOf(socket).outputStreamSink)
        openPrinters()
        click("Tes")
        waitFor("Tes cetak terkirim ke RPP02 Printer.")
        // The 57 bytes are the two leading bytes plus the 55-byte heading checked next: 10 + 12 +
        // 33 (32 dashes and a newline).
        compose.waitUntil(WAIT) { sent.size() >= 57 }
        assertEquals("DD9 SALES\nTES PRINTER\n" + "-".repeat(32) + "\n", String(sent.toByteArray().copyOfRange(2, 57)))
        // Failing the next connect makes the second test print report the error message.
        shadowOf(socket).setConnectException(IOException("putus"))
        click("Tes")
        waitFor("Gagal mencetak. Cek printer/izin.")
    }

    @Test
    fun settingsAreKeptForTheNextReceipt() {
        openPrinters()
        // onNode requires exactly one match, so the auto-print switch is the only toggleable node;
        // autoPrint reads true after the click.
        compose.onNode(isToggleable()).performClick()
        // 48K selects 80 mm paper, and 28K below selects 50 mm.
        click("48K")
        assertTrue(printer.autoPrint)
        assertEquals(80, printer.paperSizeMm)
        click("28K")
        assertEquals(50, printer.paperSizeMm)
        // Unsupported values are normalised on write: a width of 40 reads back as 32, and a size
        // of 70 mm reads back as 58.
        printer.paperWidth = 40
        assertEquals(32, printer.paperWidth)
        printer.paperSizeMm = 70
        assertEquals(58, printer.paperSizeMm)
    }

    @Test
    fun rasterHeadersMatchThePaperAndTheirData() {
        // Each paper width in mm is paired with its expected raster bytes per row; at eight dots
        // per byte, 36, 48 and 72 bytes give 288, 384 and 576 dots.
        for ((paper, bytesPerRow) in listOf(50 to 36, 58 to 48, 80 to 72)) {
            val bytes = escPosInvoice(app, invoice, items, paper, 110, cutPaper = true)
            // Output starts with the two-byte printer reset.
            assertArrayEquals(byteArrayOf(0x1B, 0x40), bytes.copyOfRange(0, 2))
            var at = 2
            val widths = mutableListOf<Int>()
            // Each raster block is GS v 0 m xL xH yL yH followed by exactly xL..xH * yL..yH bytes.
            while (bytes[at] == 0x1D.toByte() && bytes[at + 1] == 0x76.toByte() || bytes[at] == 0x1B.toByte() && bytes[at + 1] == 0x64.toByte() && widths.size == 1) {
                // An ESC d feed of three bytes is allowed only right after the first block, and it
                // is skipped without recording a width.
                if (bytes[at] == 0x1B.toByte()) { at += 3; continue }
                // xL and xH form a little-endian width in bytes; for 48 bytes per row, xL is 0x30
                // and xH is 0.
                val width = (bytes[at + 4].toInt() and 0xFF) or ((bytes[at + 5].toInt() and 0xFF) shl 8)
                val height = (bytes[at + 6].toInt() and 0xFF) or ((bytes[at + 7].toInt() and 0xFF) shl 8)
                // Every block after the first is 1 to 192 rows high, while the first block may be
                // any height.
                assertTrue(height in 1..192 || widths.isEmpty())
                widths += width
                // Skip the 8-byte header and the width × height data bytes, for example 8 + 48 ×
                // 192 = 9224 for a full block on 58 mm paper.
                at += 8 + width * height
            }
            // There must be more than two blocks, and every block but the first must span the full
            // paper width.
            assertTrue(widths.size > 2)
            assertTrue(widths.drop(1).all { it == bytesPerRow })
            // What follows the last block must be exactly this tail, because cutPaper is true.
            assertArrayEquals(byteArrayOf(0x1B, 0x64, 0x03, 0x0A, 0x0A, 0x1D, 0x56, 0x01), bytes.copyOfRange(at, bytes.size))
        }
    }

    @Test
    fun anInvoiceArrivesWholeInChunksAndACancelledOneIsRefused() {
        val device = pairPrinter()
        // The expected bytes are built with the instance's current settings, and printInvoice must
        // reproduce them byte for byte.
        val expected = escPosInvoice(app, invoice, items, printer.paperSizeMm, printer.fontSizePercent, printer.cutPaper)
        // The output exceeds 3 × 384 = 1152 bytes, so the whole-output comparison below covers a
        // payload of that size.
        assertTrue(expected.size > 3 * 384)
        val sent = drain(shadowOf(device.createRfcommSocketToServiceRecord(spp)).outputStreamSink)
        // The one paired printer is the target; single() fails if pairing produced none or more
        // than one.
        val target = printer.pairedCandidates().single()
        runBlocking { printer.printInvoice(target, invoice, items) }
        compose.waitUntil(WAIT) { sent.size() == expected.size }
        assertArrayEquals(expected, sent.toByteArray())
        // A copy marked cancelled is refused, with the message as the exception text; working on a
        // copy keeps the shared invoice unchanged.
        val refused = runCatching { runBlocking { printer.printInvoice(target, JSONObject(invoice.toString()).put("is_cancelled", true), items) } }.exceptionOrNull()
        assertEquals("Invoice dibatalkan. Nota tidak dapat dicetak.", refused?.message)
    }

    @Test
    fun automaticTargetPrefersUsbThenThePreferredThenTheOnlySuggestedPrinter() {
        // With no printer at all, the result is null.
        assertNull(printer.automaticTarget())
        pairPrinter()
        assertEquals("bt:00:11:22:33:44:55", printer.automaticTarget()?.id)
        val first = attachUsbPrinter(5, allowed = true)
        // One allowed USB printer wins over the paired Bluetooth one.
        assertEquals("usb:${first.deviceId}", printer.automaticTarget()?.id)
        attachUsbPrinter(6, allowed = true)
        // With two USB printers and no preference, the choice is ambiguous, so the result is null.
        assertNull(printer.automaticTarget())
        printer.setPreferred("usb:${first.deviceId}")
        // A stored preference resolves the choice to that device.
        assertEquals("usb:${first.deviceId}", printer.automaticTarget()?.id)
    }
}
