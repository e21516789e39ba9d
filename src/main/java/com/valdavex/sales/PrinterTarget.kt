/*
 * Describes a printer choice with its transport, pairing and suggestion flags.
 */
package com.valdavex.sales

data class PrinterTarget(
  val id: String,
  val name: String,
  val transport: String,
  val paired: Boolean = true,
  val suggested: Boolean = false
) {
  /** The device address without the transport prefix, so one device found twice is recognised. */
  val hardware: String get() = id.substringAfter(':')
}
