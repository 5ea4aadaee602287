/*
 * Catalogue of supported printer models, giving each model's allowed paper widths and connection
 * types.
 */
package com.calvero.printagent.desktop

object DigitalPosModels {
    /**
     * Keyed by model id, and the CLI looks models up with an uppercased argument, so keys must
     * stay uppercase.
     */
    val models = listOf(
        PrinterModel(
            id = "DIG-D300I",
            paperWidthsMm = setOf(58, 80),
            connections = setOf(PrinterConnection.USB, PrinterConnection.LAN, PrinterConnection.SERIAL),
        ),
        PrinterModel(
            id = "DIG-E200I",
            paperWidthsMm = setOf(58),
            connections = setOf(PrinterConnection.BLUETOOTH),
        ),
    ).associateBy { it.id }
}
