/*
 * Describes one printer for a heartbeat report. toHeartbeatRow flattens it into a string-keyed
 * map, and fromLegacyQueue builds one from just a queue name and width, marking that width as a
 * default.
 */
package com.calvero.printagent.desktop

data class FleetPrinter(
    val id: String,
    val name: String,
    val paperWidthMm: Int,
    val enabledFormatsCsv: String = DEFAULT_FORMATS,
    val active: Boolean = true,
    val paperWidthSource: String = PAPER_WIDTH_MANUAL,
) {
    /**
     * The id is sent twice, also as macAddress, and connection is the constant "system" for every
     * printer.
     */
    fun toHeartbeatRow(): Map<String, Any> = mapOf(
        "id" to id,
        "name" to name,
        "macAddress" to id,
        "paperWidthMm" to paperWidthMm,
        "active" to active,
        "enabledFormatsCsv" to enabledFormatsCsv,
        "connection" to CONNECTION_SYSTEM,
        "paperWidthSource" to paperWidthSource,
    )

    companion object {
        const val CONNECTION_SYSTEM = "system"
        const val PAPER_WIDTH_MANUAL = "manual"
        const val PAPER_WIDTH_DEFAULT = "default"
        const val PAPER_WIDTH_DETECTED = "detected"

        // The queue name becomes both id and name; formats and the active flag keep their
        // defaults.
        fun fromLegacyQueue(queue: String, width: Int) = FleetPrinter(
            id = queue,
            name = queue,
            paperWidthMm = width,
            paperWidthSource = PAPER_WIDTH_DEFAULT,
        )

        private const val DEFAULT_FORMATS = "comanda,account,receipt,cash_out"
    }
}
