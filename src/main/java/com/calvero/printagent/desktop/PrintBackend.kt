/*
 * Contract for the job server: report pending jobs along with printer health, claim a job, fetch
 * one by id, and post its status.
 */
package com.calvero.printagent.desktop

interface PrintBackend {
    fun pending(
        printerOk: Boolean,
        queuesPaused: Boolean,
        printers: List<Map<String, Any>>? = null,
    ): List<String>
    fun claim(): Map<*, *>
    fun job(id: String): Map<*, *>
    fun status(id: String, state: String, message: String)
}
