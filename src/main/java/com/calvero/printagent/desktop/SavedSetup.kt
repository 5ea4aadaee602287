/*
 * Saved agent configuration, where the first active printer supplies the primary queue id and
 * paper width, defaulting to 80.
 */
package com.calvero.printagent.desktop

data class SavedSetup(
    val link: AgentLink,
    val printers: List<FleetPrinter>,
    val autoStart: Boolean,
    val site: LinkedSite? = null,
) {
    val primaryQueue: String? get() = printers.firstOrNull { it.active }?.id
    val primaryWidth: Int get() = printers.firstOrNull { it.active }?.paperWidthMm ?: 80
}
