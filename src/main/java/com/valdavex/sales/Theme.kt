/*
 * The app's palette, shared by every page.
 */
package com.valdavex.sales

import androidx.compose.ui.graphics.Color

/**
 * Navy and Teal reuse PrinterNavy and PrinterTeal, so changing those also changes the page
 * colours.
 */
internal val Navy = PrinterNavy
internal val Teal = PrinterTeal
internal val Muted = Color(0xFF64748B)
internal val Mint = Color(0xFFE3F4EE)
internal val Ink = Color(0xFF26374C)
internal val MutedInk = Color(0xFF475569)
internal val Surface = Color(0xFFF1F6FA)
/**
 * TextSecondary is the same colour as Muted.
 */
internal val TextSecondary = Muted
