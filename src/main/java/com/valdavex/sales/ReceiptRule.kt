/*
 * Holds only a vertical coordinate, y, with data-class equality and copy.
 */
package com.valdavex.sales

internal data class ReceiptRule(val y: Float)
