package com.valdavex.sales

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Typeface
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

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
    val match = Regex("").find(issued)
    return if (match == null) {
        issued
    } else {
        val parts = match.groupValues
        "${parts[3]}/${parts[2]}/${parts[1]} ${parts[4]}"
    }
}

private fun ByteArrayOutputStream.writeRasterHeader(width: Int, height: Int) {
    val bytesPerRow = (width + 7) / 8
    write(byteArrayOf())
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
    layout.text("NOTA PENJUALAN", "judul", bold = true, align = Paint.Align.CENTER, sizeMultiplier = 3f)
    layout.text(invoiceNumber, "nomor", bold = true, align = Paint.Align.CENTER, sizeMultiplier = 2f)
    layout.text(receiptDate(issued), "tanggal", align = Paint.Align.CENTER)
    layout.line()
    layout.text("Toko : $store", "toko", bold = true)
    if (address.isNotBlank()) layout.text("Alamat: $address", "alamat")
    layout.text("Sales: $sales", "sales", bold = true, sizeMultiplier = 2f)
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
        layout.text(item.optString("name"), "produk", bold = true, sizeMultiplier = 5f)
        layout.twoColumn(
            receiptQty(qty) + " " + unit + "" + receiptMoney(price),
            receiptMoney(qty * price),
            valueKey = "rincian",
            bold = true
        )
        layout.space(6f)
    }
    if (items.length() == 0) layout.text("Belum ada rincian barang.", "rincian")

    layout.line()
    quantityByUnit.forEach { (unit, quantity) ->
        layout.twoColumn("Total Qty ($unit)", receiptQty(quantity), valueKey = "")
    }

    val creditAmount = invoice.optDouble("credit", 0.0).coerceAtLeast(0.0)
    if (creditAmount > 0.0) {
        layout.twoColumn("Total Invoice", receiptMoney(grossTotal), valueKey = "")
        layout.twoColumn("Kredit Retur", "-${receiptMoney(creditAmount)}", valueKey = "")
    }
    layout.line()
    layout.twoColumn(
        "TOTAL AKHIR",
        receiptMoney(grossTotal - creditAmount),
        valueKey = "total",
        bold = true,
        total = true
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
                sizeMultiplier = 3f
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
    layout.text("", "terimakasih", bold = true, align = Paint.Align.CENTER, sizeMultiplier = 11f)

    val output = ByteArrayOutputStream()
    output.write(byteArrayOf())
    output.write(receiptLogo(context, paperMm))
    output.write(byteArrayOf())
    renderReceiptText(layout, output)
    output.write(byteArrayOf())
    repeat(2) { output.write(0x0A) }
    if (cutPaper) output.write(byteArrayOf())
    return output.toByteArray()
}

private fun ByteArrayOutputStream.testLine(text: String) {
    val bytes = (text + "\n").toByteArray(Charsets.US_ASCII)
    write(bytes)
}

internal fun escPosTest(columns: Int): ByteArray {
    val output = ByteArrayOutputStream()
    output.write(byteArrayOf())
    output.testLine("DD9 SALES")
    output.testLine("TES PRINTER")
    output.testLine("-".repeat(columns))
    output.testLine("Bluetooth / USB ESC-POS")
    output.testLine("Cetak berhasil.")
    output.testLine("\n\n")
    return output.toByteArray()
}
