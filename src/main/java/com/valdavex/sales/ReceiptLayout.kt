/*
 * Lays out a receipt from top to bottom as positioned text and rule records for a given paper
 * width, using a Paint to measure text for wrapping. Callers call space, text, line and twoColumn
 * in print order. Each call moves the shared vertical cursor top. Afterwards the caller reads
 * texts, rules, width and height to draw the receipt. The measuring Paint is shared, so configure
 * must run before each measurement.
 */
package com.valdavex.sales

import android.graphics.Paint
import android.graphics.Typeface
import kotlin.math.ceil

internal class ReceiptLayout(private val paperMm: Int, percent: Int) {
    /**
     * Pixel width is chosen by paper size in millimetres, and any other value falls back to 384.
     */
    val width = when (paperMm) {
        50 -> 288
        80 -> 576
        else -> 384
    }
    private val margin = when (paperMm) {
        50 -> 12f
        80 -> 24f
        else -> 16f
    }
    private val innerWidth = width - margin * 2f
    /**
     * Percent is clamped to 80..160, so 200 gives a scale of 1.6 and 50 gives 0.8.
     */
    private val scale = percent.coerceIn(80, 160) / 100f
    private var top = 10f
    val texts = mutableListOf<ReceiptText>()
    val rules = mutableListOf<ReceiptRule>()
    private val fontSizes = mapOf(
        "toko" to 25f,
        "alamat" to 22f,
        "judul" to 32f,
        "subjudul" to 24f,
        "sales" to 25f,
        "tanggal" to 22f,
        "nomor" to 24f,
        "produk" to 28f,
        "rincian" to 26f,
        "jumlah" to 23f,
        "total" to 29f,
        "catatan" to 23f,
        "cabang" to 26f,
        "terimakasih" to 30f,
        "ketentuan" to 26f
    )
    private val meter = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    }

    /**
     * Unknown kinds use 22 before scaling. For example, "produk" at 120 percent gives 28 × 1.2 =
     * 33.6.
     */
    private fun size(type: String) = (fontSizes[type] ?: 22f) * scale

    private fun configure(value: Float, bold: Boolean) {
        meter.textSize = value
        meter.typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
    }

    private fun clean(value: String) = value.replace(Regex("\\s+"), " ").trim()

    /**
     * Greedy word wrap. Blank input yields no lines, so the caller adds no text and does not
     * advance top.
     */
    private fun wrap(value: String, textSize: Float, bold: Boolean, maxWidth: Float): List<String> {
        val words = clean(value).split(' ').filter { it.isNotBlank() }
        configure(textSize, bold)
        val lines = mutableListOf<String>()
        var line = ""
        fun flush() {
            if (line.isNotEmpty()) lines.add(line)
            line = ""
        }
        for (word in words) {
            // A word wider than the line is broken character by character.
            if (meter.measureText(word) > maxWidth) {
                flush()
                var chunk = ""
                for (character in word) {
                    if (chunk.isNotEmpty() && meter.measureText(chunk + character) > maxWidth) {
                        lines.add(chunk)
                        chunk = ""
                    }
                    chunk += character
                }
                // The last piece of a broken word stays open, so the words that follow can join it
                // on the same line.
                line = chunk
                continue
            }
            val next = if (line.isEmpty()) word else "$line $word"
            // If adding a word would overflow, the current line is emitted first and that word
            // starts the next line.
            if (line.isNotEmpty() && meter.measureText(next) > maxWidth) flush()
            line = if (line.isEmpty()) word else "$line $word"
        }
        flush()
        return lines
    }

    fun space(px: Float) { top += px }

    fun text(value: String, kind: String, bold: Boolean = false, align: Paint.Align = Paint.Align.LEFT, before: Float = 0f) {
        top += before
        val textSize = size(kind)
        wrap(value, textSize, bold, innerWidth).forEach { line ->
            val x = when (align) {
                Paint.Align.CENTER -> width / 2f
                Paint.Align.RIGHT -> width - margin
                else -> margin
            }
            texts.add(ReceiptText(line, x, top, textSize, bold, align))
            // Each line advances by 1.35 × size, rounded up. For example, size 28 gives 37.8,
            // which becomes 38.
            top += ceil(textSize * 1.35f)
        }
    }

    /**
     * A rule sits 7 px below the cursor and leaves an 11 px gap after it, so each rule uses 18 px.
     */
    fun line() {
        top += 7f
        rules.add(ReceiptRule(top))
        top += 11f
    }

    fun twoColumn(left: String, right: String, kind: String, rightBold: Boolean = true, leftBold: Boolean = false) {
        val textSize = size(kind)
        configure(textSize, rightBold)
        val rightWidth = meter.measureText(right)
        // A 10 px gap separates the left text from the right value.
        val leftWidth = innerWidth - rightWidth - 10f
        // When the left column would be narrower than four times the text size, the two values are
        // stacked on separate lines instead.
        if (leftWidth < textSize * 4f) {
            text(left, kind, leftBold)
            text(right, kind, rightBold, Paint.Align.RIGHT)
            return
        }
        val leftLines = wrap(left, textSize, leftBold, leftWidth)
        leftLines.forEachIndexed { index, value ->
            texts.add(ReceiptText(value, margin, top, textSize, leftBold, Paint.Align.LEFT))
            // The right value shares the baseline of the last wrapped left line.
            if (index == leftLines.lastIndex) {
                texts.add(ReceiptText(right, width - margin, top, textSize, rightBold, Paint.Align.RIGHT))
            }
            top += ceil(textSize * 1.36f)
        }
    }

    /**
     * Adds 22 px of bottom padding and never returns less than 1.
     */
    fun height() = ceil(top + 22f).toInt().coerceAtLeast(1)
}
