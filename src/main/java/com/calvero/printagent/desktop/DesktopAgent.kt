/*
 * Polls a print server for pending receipt jobs and prints them on local system printer queues,
 * tracking each job in its own status file. run derives an agent id from the link, locks that id's
 * job directory, and hands it to loop, which claims the site and then repeats a pass until
 * active() turns false. Each pass reports leftover status files, sends a heartbeat that returns
 * pending ids, handles cancellations, and prints what it can. A status file moves from
 * "dispatching" to an outcome; reportStatus sends the outcome to the server and overwrites the
 * file with "ack", and pruneAcknowledged later deletes old acknowledged files.
 */
package com.calvero.printagent.desktop

import java.awt.print.PrinterException
import java.io.IOException
import java.io.UncheckedIOException
import java.net.NetworkInterface
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.util.HexFormat
import kotlin.io.path.exists

/**
 * The default waitForPoll sleeps in one-second steps for up to 18 seconds, and stops sleeping
 * within about a second once active() returns false.
 */
class DesktopAgent(
    private val link: AgentLink,
    private val fleet: List<FleetPrinter>,
    private val api: PrintBackend = AgentApi(link),
    private val printerAvailable: (String) -> Boolean = { it in SystemPrinter.queueNames() },
    private val print: (String, Int, Receipt) -> Unit = SystemPrinter::printReceipt,
    private val dataDirectory: Path = Path.of(
        System.getenv("LOCALAPPDATA") ?: System.getProperty("user.home"),
        "CalveroPrint",
        "jobs"
    ),
    private val paused: () -> Boolean = { false },
    private val cancelRequested: (String) -> Boolean = { false },
    private val showPending: (List<String>) -> Unit = {},
    private val showResult: (String, String, String) -> Unit = { _, _, _ -> },
    private val readPrinterWarnings: () -> Map<String, String> = SystemPrinter::queueWarnings,
    private val waitForPoll: (() -> Boolean) -> Unit = { active ->
        repeat(18) { if (active()) Thread.sleep(1_000) }
    }
) {
    // Filtered again on every access, so each use sees the printers whose active flag is set at
    // that moment.
    private val activeFleet get() = fleet.filter { it.active }

    fun run(
        active: () -> Boolean,
        linked: (LinkedSite) -> Unit = {},
        report: (String) -> Unit
    ) {
        // Throws before any directory or lock file is created.
        require(activeFleet.isNotEmpty()) { "Configura al menos una cola de impresión" }
        // The id is the 64-character hex SHA-256 of "origin|token", so each origin and token pair
        // gets its own job directory, and a new token starts with no earlier status files.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("${link.origin}|${link.token}".toByteArray(Charsets.UTF_8))
        val agentId = HexFormat.of().formatHex(digest)
        val jobsDirectory = dataDirectory.resolve(agentId).also(Files::createDirectories)
        // tryLock returns null while another process holds the lock, which becomes AlreadyRunning;
        // both use blocks release the lock and channel when loop returns or throws.
        FileChannel.open(
            jobsDirectory.resolve(".lock"),
            StandardOpenOption.CREATE,
            StandardOpenOption.WRITE
        ).use { channel ->
            val lock = channel.tryLock() ?: throw AlreadyRunning()
            lock.use { loop(jobsDirectory, active, linked, report) }
        }
    }

    private fun loop(
        jobsDirectory: Path,
        active: () -> Boolean,
        linked: (LinkedSite) -> Unit,
        report: (String) -> Unit
    ) {
        // Null means active() turned false before a claim succeeded, so the agent stops without
        // calling linked.
        val claim = claimWhenReachable(active, report) ?: return
        // A claim without these ids throws out of run before any job is polled.
        val companyId = claim["companyId"] ?: error("Calvero no confirmó la compañía")
        val locationId = claim["locationId"] ?: error("Calvero no confirmó la sede")
        // Display names fall back to the ids when the server sends no names.
        val site = LinkedSite(
            company = (claim["companyName"] ?: companyId).toString(),
            location = (claim["locationName"] ?: locationId).toString()
        )
        linked(site)
        // EPOCH makes pruning run on the first pass, and after that at most once a day.
        var nextRetentionRun = Instant.EPOCH
        while (active()) {
            try {
                // Status files that are not yet "ack" are sent again, including ones left by an
                // earlier pass or an earlier run, such as a "dispatching" file from an interrupted
                // print.
                Files.list(jobsDirectory).use { items ->
                    items.filter { it.fileName.toString().endsWith(".status") }.forEach {
                        if (active()) reportStatus(it)
                    }
                }
                // A failure to read queue warnings counts as no warnings.
                val warnings = runCatching(readPrinterWarnings).getOrDefault(emptyMap())
                // A queue warning takes precedence; a printer with no warning gets the fixed
                // message only when its queue is missing. The map is keyed by printer id.
                val unavailable = activeFleet.mapNotNull { printer ->
                    val warning = warnings[printer.id]
                        ?: printer.takeIf { !printerAvailable(it.id) }
                            ?.let { "No aparece en Windows. Revisa la conexión y la cola." }
                    warning?.let { printer.id to it }
                }.toMap()
                // Printing goes on while at least one active queue is usable.
                val printingAvailable = activeFleet.size > unavailable.size
                // For example, with 3 active printers and 1 unavailable, 3 > 1 sends availability
                // as true and the jobs of the other two printers are still printed.
                val serverPending = api.pending(
                    printingAvailable,
                    paused(),
                    activeFleet.map { it.toHeartbeatRow() }
                )
                // Ids that already have a status file are in flight or waiting for
                // acknowledgement, so they are left out.
                val pending = serverPending.filterNot { jobsDirectory.resolve("$it.status").exists() }
                // Cancellations are handled even while printing is unavailable or paused, so they
                // are reported without waiting for a printer.
                for (id in pending) {
                    if (!active()) break
                    if (cancelRequested(id)) {
                        val status = jobsDirectory.resolve("$id.status")
                        save(status, "cancelled")
                        reportStatus(status)
                    }
                }
                // Checked again so that ids cancelled just above drop out of the displayed list.
                showPending(pending.filterNot { jobsDirectory.resolve("$it.status").exists() })
                if (unavailable.isEmpty()) {
                    report("En línea")
                } else {
                    val details = unavailable.entries.joinToString(" · ") { (printer, warning) ->
                        "$printer: $warning"
                    }
                    report(
                        "Revisar impresora · $details Los tickets de esa impresora quedan pendientes."
                    )
                }
                // A pause ends the pass early; the remaining ids stay pending and come back on the
                // next poll.
                if (printingAvailable) for (id in pending) {
                    if (!active() || paused()) break
                    val status = jobsDirectory.resolve("$id.status")
                    if (status.exists()) continue
                    val job = api.job(id)
                    // Ids are compared as text, so a numeric 12 (read from JSON as 12.0) and "12"
                    // match. A mismatch throws, is reported by the catch below, and ends this pass.
                    check(
                        job["jobId"].let { (it as? Number)?.toLong() ?: it }.toString() == id &&
                            job["companyId"].toString() == companyId.toString() &&
                            job["locationId"].toString() == locationId.toString()
                    ) { "Trabajo de otra sede o ID inválido" }
                    // Jobs the server already settled are skipped without writing a status file.
                    if (job["status"] in setOf("printed", "failed", "cancelled")) continue
                    if (cancelRequested(id)) {
                        save(status, "cancelled")
                        reportStatus(status)
                        continue
                    }
                    // A job without a payload object is settled as invalid, so it isn't fetched again.
                    val payload = job["payload"] as? Map<*, *> ?: run {
                        save(status, "invalid_receipt")
                        reportStatus(status)
                        continue
                    }
                    val printer = resolveFleetPrinter(payload, job)
                    if (printer == null) {
                        save(status, "wrong_destination")
                        reportStatus(status)
                        continue
                    }
                    // No status file is written, so the job stays pending and is tried again once
                    // its printer has no warning.
                    if (unavailable.containsKey(printer.id)) continue
                    val receipt = try {
                        Receipt.from(payload["content"])
                    } catch (e: IllegalArgumentException) {
                        save(status, "invalid_receipt")
                        reportStatus(status)
                        continue
                    }
                    // Checked again because fetching and parsing the job may take time.
                    if (!active() || paused()) break
                    if (cancelRequested(id)) {
                        save(status, "cancelled")
                        reportStatus(status)
                        continue
                    }
                    // Written before printing, so if the process stops mid-print, the next pass
                    // reports the job as failed with a warning to check the physical ticket
                    // instead of printing it again.
                    save(status, "dispatching")
                    val outcome = try {
                        // For example, "80" gives 80.0, which is allowed and becomes 80; "76" or
                        // "80.5" fall back to the printer's own width.
                        val width = payload["paperWidthMm"]?.toString()
                            ?.toDoubleOrNull()
                            ?.takeIf { it == 58.0 || it == 70.0 || it == 80.0 }
                            ?.toInt() ?: printer.paperWidthMm
                        print(printer.id, width, receipt)
                        "printed"
                    } catch (e: PrinterException) {
                        report("Revisar impresora · ${printer.name}: Windows no pudo enviar un ticket. Revisa la cola antes de reimprimir.")
                        "driver_error"
                    }
                    save(status, outcome)
                    reportStatus(status)
                }
                val now = Instant.now()
                if (active() && !now.isBefore(nextRetentionRun)) {
                    nextRetentionRun = now.plus(Duration.ofDays(1))
                    try {
                        // Status files stay for 7 days after acknowledgement and are kept while
                        // the server still lists their id; errors are ignored so that pruning
                        // never stops polling.
                        pruneAcknowledged(jobsDirectory, serverPending.toSet(), now.minus(Duration.ofDays(7)))
                    } catch (e: IOException) {
                    } catch (e: UncheckedIOException) {
                    } catch (e: SecurityException) {
                    }
                }
            } catch (error: IOException) {
                // AgentHttpException is an IOException, so HTTP failures also get a connection
                // message here; other errors, such as a failed job check, show their own message.
                report(connectionWarning(error))
            } catch (error: Exception) {
                report(
                    error.message ?: "El agente volverá a intentar la conexión"
                )
            }
            waitForPoll(active)
        }
    }

    // Routing order: a MAC address gives null; a target id gives that exact active printer or
    // null; a kind gives the first printer whose CSV lists it, "*" or "all"; otherwise the first
    // active printer. For example, kind "Kitchen" becomes "kitchen" and matches CSV "bar,
    // kitchen".
    private fun resolveFleetPrinter(payload: Map<*, *>, job: Map<*, *>): FleetPrinter? {
        // A job addressed to a printer by MAC address is not routed to a local queue.
        if (payload["printerMac"]?.toString().orEmpty().isNotBlank()) return null
        // The job's kind takes precedence over the payload's kind.
        val format = (job["kind"] ?: payload["kind"])?.toString()?.trim()?.lowercase().orEmpty()
        val targetPrinterId = payload["targetPrinterId"]?.toString()?.trim().orEmpty()
        if (targetPrinterId.isNotBlank()) return activeFleet.find { it.id == targetPrinterId }
        if (format.isNotBlank()) {
            activeFleet.find { printer ->
                printer.enabledFormatsCsv.split(',').any {
                    val normalized = it.trim().lowercase()
                    normalized == format || normalized == "*" || normalized == "all"
                }
            }?.let { return it }
        }
        return activeFleet.firstOrNull()
    }

    private fun claimWhenReachable(
        active: () -> Boolean,
        report: (String) -> Unit
    ): Map<*, *>? {
        // Only IOExceptions are retried; 401 and 403 end the agent with the rejection message, and
        // any other error is rethrown.
        while (active()) {
            val result = runCatching { api.claim() }
            if (result.isSuccess) return result.getOrThrow()
            val error = result.exceptionOrNull()
            if (error is IOException) {
                if ((error as? AgentHttpException)?.code in setOf(401, 403)) {
                    throw IllegalStateException(connectionWarning(error))
                }
                report(connectionWarning(error))
                waitForPoll(active)
                continue
            }
            // The result failed here, so exceptionOrNull is not null.
            throw error!!
        }
        return null
    }

    private fun connectionWarning(error: IOException): String {
        if (error is AgentHttpException) return when (error.code) {
            401, 403 -> "Calvero rechazó la vinculación. Revisa el dispositivo en el POS y vuelve a vincularlo."
            408, 429, in 500..599 ->
                "Calvero no está respondiendo correctamente. Los tickets quedan pendientes. Reintentando…"
            else -> "Calvero respondió con un error (HTTP ${error.code}). Reintentando…"
        }
        // The network counts as present if any interface is up, is not loopback, and has an
        // address that is not link-local; if the interfaces can't be listed, it is assumed
        // present.
        val hasNetwork = runCatching {
            NetworkInterface.getNetworkInterfaces().toList().any { iface ->
                iface.isUp && !iface.isLoopback && iface.inetAddresses.toList().any {
                    !it.isLinkLocalAddress
                }
            }
        }.getOrDefault(true)
        return when {
            // A local link gets the local-server message even when no network is found.
            link.isLocal -> "Servidor local sin respuesta. Verifica que el backend esté iniciado en ${link.origin}"
            !hasNetwork -> "Sin conexión de red. Revisa el Wi-Fi o el cable. Reintentando…"
            else -> "No se pudo contactar a Calvero. Verifica Internet. Los tickets quedan pendientes. Reintentando…"
        }
    }

    // The server receives only "printed", "cancelled" or "failed", with a message for the detailed
    // outcome. The file becomes "ack" only after api.status returns, so a failed report leaves the
    // outcome in place to be sent again on the next pass.
    private fun reportStatus(status: Path) {
        val outcome = Files.readString(status)
        if (outcome == "ack") return
        val message = when (outcome) {
            "printed" -> "Enviado a la cola de Windows"
            "driver_error" -> "Windows no pudo enviar el ticket. Revisa el controlador y la cola"
            "cancelled" -> "Cancelado antes de enviar a Windows"
            "dispatching" -> "Envío interrumpido: verificar ticket físico antes de reimprimir"
            "printer_unavailable" -> "La impresora seleccionada no está disponible en Windows"
            "wrong_destination" -> "El ticket apunta a una impresora que no está configurada en este equipo"
            "invalid_receipt" -> "El contenido del ticket no es compatible"
            else -> "No se pudo imprimir en la cola configurada"
        }
        val id = status.fileName.toString().removeSuffix(".status")
        val finalStatus = if (outcome == "printed" || outcome == "cancelled") outcome else "failed"
        api.status(id, finalStatus, message)
        save(status, "ack")
        showResult(id, outcome, message)
    }

    // Deletes only files that read "ack", are older than the cutoff, and whose id is not pending.
    private fun pruneAcknowledged(jobsDirectory: Path, pending: Set<String>, olderThan: Instant) {
        Files.list(jobsDirectory).use { items ->
            items.filter { it.fileName.toString().endsWith(".status") }.forEach { status ->
                val id = status.fileName.toString().removeSuffix(".status")
                if (id !in pending &&
                    Files.getLastModifiedTime(status).toInstant().isBefore(olderThan) &&
                    Files.readString(status) == "ack"
                ) {
                    Files.deleteIfExists(status)
                }
            }
        }
    }

    // The outcome is written to a temporary sibling and then moved atomically over the status
    // file, so a reader sees either the old value or the new one, never a partial write.
    private fun save(status: Path, value: String) {
        val temporary = status.resolveSibling("${status.fileName}.tmp")
        Files.writeString(temporary, value)
        Files.move(
            temporary,
            status,
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING
        )
    }

    // Thrown by run when another process already holds the lock on the same job directory.
    class AlreadyRunning : IllegalStateException()
}
