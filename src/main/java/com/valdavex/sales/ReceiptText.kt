/*
 * Bundles one piece of text with its x and top position, size, bold flag and Paint alignment.
 */
package com.valdavex.sales

import android.graphics.Paint

internal data class ReceiptText(
    val text: String,
    val x: Float,
    val top: Float,
    val size: Float,
    val bold: Boolean,
    val alignment: Paint.Align
)
