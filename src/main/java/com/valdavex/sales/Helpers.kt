/*
 * Small helpers shared by the pages: JSON reading, money formatting, toasts, map intents and the
 * Bluetooth device carried by a broadcast.
 */
package com.valdavex.sales

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import java.text.NumberFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** A string field, or "" when it is missing or null. */
internal fun JSONObject.optText(key: String): String = if (isNull(key)) "" else optString(key)

internal fun JSONArray.asObjects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

/** Money as the documents show it, for example "Rp 1.500.000". */
internal fun rupiah(amount: Double): String =
    "Rp " + NumberFormat.getNumberInstance(Locale.forLanguageTag("id-ID")).format(if (amount.isNaN()) 0.0 else amount)

internal fun Context.toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

internal object MapRouting {
    fun androidLocationShareUri(lat: Double, lng: Double): Uri = Uri.parse("geo:$lat,$lng?q=$lat,$lng")
    fun mapIntentFor(lat: Double, lng: Double) = Intent(Intent.ACTION_VIEW, androidLocationShareUri(lat, lng))
}

internal fun Intent.bluetoothDevice(): BluetoothDevice? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
    else @Suppress("DEPRECATION") getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
