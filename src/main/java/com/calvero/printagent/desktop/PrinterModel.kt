/*
 * Holds a printer model's id, its paper widths in millimetres and its connections.
 */
package com.calvero.printagent.desktop

data class PrinterModel(
    val id: String,
    val paperWidthsMm: Set<Int>,
    val connections: Set<PrinterConnection>
)
